package io.soltemex.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * MCP Tool 정의.
 *
 * raw JsonObject 보존.
 */
data class McpTool(
    val name: String,
    val title: String?,
    // Tool-specific
    val description: String?,
    val inputSchema: JsonObject,
    val outputSchema: JsonObject?,
    val annotations: JsonObject?,
    // Wire-preserved
    val raw: JsonObject
) {
    companion object {
        fun fromJson(obj: JsonObject): McpTool {
            // A missing name becomes an empty string, so name is never null.
            val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: ""
            // A top-level title wins; otherwise annotations.title is used, and title stays null
            // only when neither is a string.
            val title = (obj["title"] as? JsonPrimitive)?.contentOrNull
                ?: (obj["annotations"] as? JsonObject)?.get("title")?.let { (it as? JsonPrimitive)?.contentOrNull }
            val description = (obj["description"] as? JsonPrimitive)?.contentOrNull
            // A missing or non-object inputSchema becomes {"type":"object"}, so callers always get
            // a schema.
            val inputSchema = (obj["inputSchema"] as? JsonObject)
                ?: buildJsonObject { put("type", "object") }
            val outputSchema = obj["outputSchema"] as? JsonObject
            val annotations = obj["annotations"] as? JsonObject

            // raw keeps the whole incoming object, including fields not mapped above.
            return McpTool(
                name = name,
                title = title,
                description = description,
                inputSchema = inputSchema,
                outputSchema = outputSchema,
                annotations = annotations,
                raw = obj
            )
        }
    }
}
