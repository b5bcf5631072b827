/*
 * Writes one tool as a function declaration object with its name, its description and its input
 * schema under "parameters".
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * DSL-based function declaration JSON object builder.
 */
internal class GeminiFunctionDeclarationBuilder(
    private val tool: ToolDefinition
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", JsonPrimitive(tool.name))
        builder.put("description", JsonPrimitive(tool.description))
        // inputSchema is already a JsonElement and is inserted unchanged, not converted.
        builder.put("parameters", tool.inputSchema)
    }
}
