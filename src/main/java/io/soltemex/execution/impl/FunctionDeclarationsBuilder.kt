/*
 * Writes a "functionDeclarations" array into the given JSON object and fills it with one
 * declaration object per tool through ToolDeclarationListBuilder.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonArray

internal class FunctionDeclarationsBuilder(private val tools: List<ToolDefinition>) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonArray("functionDeclarations") { ToolDeclarationListBuilder(tools)(this) }
    }
}
