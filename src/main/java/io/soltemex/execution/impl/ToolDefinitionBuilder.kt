/*
 * Maps one tool definition to a JSON object with name, description and input_schema; the schema
 * element is inserted as given, not rebuilt or checked here.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/** 단일 ToolDefinition → Anthropic tool JSON */
internal class ToolDefinitionBuilder(private val tool: ToolDefinition) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", JsonPrimitive(tool.name))
        builder.put("description", JsonPrimitive(tool.description))
        builder.put("input_schema", tool.inputSchema)
    }
}
