/*
 * Turns one ToolDefinition into a declaration object holding its name and description, with its
 * inputSchema placed as-is under "parameters".
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class ToolDeclarationBuilder(private val tool: ToolDefinition) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", JsonPrimitive(tool.name))
        builder.put("description", JsonPrimitive(tool.description))
        builder.put("parameters", tool.inputSchema)
    }
}
