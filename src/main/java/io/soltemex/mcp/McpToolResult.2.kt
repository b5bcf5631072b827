package io.soltemex.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * MCP Tool 실행 결과.
 *
 * content 배열: text / image / audio / resource_link / resource 타입 지원.
 *
 * raw JsonObject 보존.
 */
data class McpToolResult(
    val resultType: String,
    val content: JsonArray,
    val structuredContent: JsonElement?,
    val isError: Boolean,
    val raw: JsonObject
) {
    /**
     * content 배열에서 텍스트 콘텐츠를 추출.
     *
     * text → text 필드, resource → resource.text 또는 resource.uri,
     * image/audio → [타입] 플레이스홀더
     */
    fun toText(): String {
        val builder = StringBuilder()
        for (element in content) {
            // Entries that are not objects are skipped without output.
            val obj = element as? JsonObject ?: continue
            val type = obj["type"]?.jsonPrimitive?.contentOrNull

            // Each handled entry adds one line ending in a newline, in content order.
            when (type) {
                "text" -> {
                    val text = obj["text"]?.jsonPrimitive?.contentOrNull ?: ""
                    builder.append(text).append('\n')
                }
                "image", "audio" -> {
                    val mime = obj["mimeType"]?.jsonPrimitive?.contentOrNull ?: "?"
                    builder.append("[$type: $mime]").append('\n')
                }
                "resource" -> {
                    val resource = obj["resource"] as? JsonObject
                    val text = resource?.get("text")?.jsonPrimitive?.contentOrNull
                    if (text != null) {
                        builder.append(text).append('\n')
                    } else {
                        val uri = resource?.get("uri")?.jsonPrimitive?.contentOrNull
                        builder.append("[resource: $uri]").append('\n')
                    }
                }
                "resource_link" -> {
                    val uri = obj["uri"]?.jsonPrimitive?.contentOrNull
                    val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: ""
                    builder.append("[resource_link: $uri $name]").append('\n')
                }
                else -> {
                    // Unknown types are kept as their JSON text rather than dropped.
                    builder.append(obj.toString()).append('\n')
                }
            }
        }

        // structuredContent fallback (content가 비어있을 때)
        if (builder.isEmpty() && structuredContent != null) {
            builder.append(structuredContent.toString())
        }

        // trim drops the final newline, so text entries "a" and "b" give "a\nb".
        return builder.toString().trim()
    }

    companion object {
        fun fromJson(obj: JsonObject): McpToolResult {
            // A missing resultType is treated as "complete".
            val resultType = (obj["resultType"] as? JsonPrimitive)?.contentOrNull ?: "complete"
            val content = (obj["content"] as? JsonArray) ?: JsonArray(emptyList())
            val structuredContent = obj["structuredContent"]
            // isError is false when absent or not a boolean.
            val isError = (obj["isError"] as? JsonPrimitive)?.booleanOrNull ?: false

            return McpToolResult(
                resultType = resultType,
                content = content,
                structuredContent = structuredContent,
                isError = isError,
                raw = obj
            )
        }
    }
}
