/*
 * Appends one declaration object per tool in list order; an empty list leaves the array empty.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal class ToolDeclarationListBuilder(private val tools: List<ToolDefinition>) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        tools.forEach { tool -> builder.addJsonObject { ToolDeclarationBuilder(tool)(this) } }
    }
}
