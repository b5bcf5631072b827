/*
 * Parses one tool description from a JSON object into a typed record. Fields that are absent or of
 * the wrong JSON kind get defaults, and the source object is kept unchanged in raw.
 */
package io.soltemex.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class McpTool(
    val name: String,
    val title: String?,
    val description: String?,
    val inputSchema: JsonObject,
    val outputSchema: JsonObject?,
    val annotations: JsonObject?,
    val raw: JsonObject
) {
    companion object {
        fun from(obj: JsonObject): McpTool {
            // A missing or JSON-null name gives an empty string, but a name that is an object or
            // array makes jsonPrimitive throw.
            val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: ""
            // The title prefers a top-level primitive title, falls back to annotations.title, and
            // is null when neither is a primitive.
            val title = (obj["title"] as? JsonPrimitive)?.contentOrNull
                ?: (obj["annotations"] as? JsonObject)?.get("title")?.let {
                    (it as? JsonPrimitive)?.contentOrNull
                }
            val description = (obj["description"] as? JsonPrimitive)?.contentOrNull
            // A missing or non-object inputSchema becomes {"type":"object"}, so inputSchema is
            // never null.
            val inputSchema = obj["inputSchema"] as? JsonObject
                ?: buildJsonObject { put("type", "object") }
            val outputSchema = obj["outputSchema"] as? JsonObject
            val annotations = obj["annotations"] as? JsonObject
            return McpTool(name, title, description, inputSchema, outputSchema, annotations, obj)
        }
    }
}
