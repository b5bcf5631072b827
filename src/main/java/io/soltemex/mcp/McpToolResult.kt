/*
 * Models one tool-call result. from reads the JSON fields with defaults, and toText renders the
 * content blocks as text, one line per block. When no block adds anything, toText prints
 * structuredContent instead.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

data class McpToolResult(
    val resultType: String,
    val content: JsonArray,
    val structuredContent: JsonElement?,
    val isError: Boolean,
    val raw: JsonObject
) {
    /** Flatten content[] into one text blob. Non-text blocks are represented as placeholders. */
    fun toText(): String {
        val sb = StringBuilder()
        for (block in content) {
            // Blocks that are not JSON objects are skipped without output.
            val b = block as? JsonObject ?: continue
            val type = b["type"]?.jsonPrimitive?.contentOrNull
            // Example: a text block "hi" and an image block with mimeType image/png give
            // "hi\n[image: image/png]" after the final trim.
            when (type) {
                "text" -> sb.append(b["text"]?.jsonPrimitive?.contentOrNull ?: "").append('\n')
                "image", "audio" -> {
                    val mime = b["mimeType"]?.jsonPrimitive?.contentOrNull ?: "?"
                    sb.append("[$type: $mime]").append('\n')
                }
                "resource" -> {
                    // An embedded resource contributes its text when present; otherwise only its
                    // uri, which prints as "null" if absent.
                    val r = b["resource"] as? JsonObject
                    val text = r?.get("text")?.jsonPrimitive?.contentOrNull
                    if (text != null) sb.append(text).append('\n')
                    else sb.append("[resource: ${r?.get("uri")?.jsonPrimitive?.contentOrNull}]").append('\n')
                }
                "resource_link" -> {
                    val uri = b["uri"]?.jsonPrimitive?.contentOrNull
                    val name = b["name"]?.jsonPrimitive?.contentOrNull ?: ""
                    sb.append("[resource_link: $uri $name]").append('\n')
                }
                else -> sb.append(b.toString()).append('\n')
            }
        }
        // This fallback applies only when nothing was appended. A JSON null structuredContent is a
        // JsonNull element, so it prints as "null".
        if (sb.isEmpty() && structuredContent != null) sb.append(structuredContent.toString())
        // The trim drops the newline added after the last block.
        return sb.toString().trim()
    }

    companion object {
        fun from(obj: JsonObject): McpToolResult {
            // When absent or of the wrong primitive kind, resultType defaults to "complete" and
            // isError to false.
            val resultType = (obj["resultType"] as? JsonPrimitive)?.contentOrNull ?: "complete"
            // A missing content array becomes empty, so toText falls through to structuredContent.
            val content = obj["content"] as? JsonArray ?: JsonArray(emptyList())
            val structuredContent = obj["structuredContent"]
            val isError = (obj["isError"] as? JsonPrimitive)?.booleanOrNull ?: false
            return McpToolResult(resultType, content, structuredContent, isError, obj)
        }
    }
}
