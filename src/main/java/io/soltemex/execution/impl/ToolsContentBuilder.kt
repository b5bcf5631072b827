/*
 * Appends one object with a "functionDeclarations" array covering every tool, so all tools share a
 * single tools entry.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal class ToolsContentBuilder(private val tools: List<ToolDefinition>) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject { FunctionDeclarationsBuilder(tools)(this) }
    }
}
