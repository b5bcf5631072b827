/*
 * Builds a function object; arguments holds the tool input rendered via toString, so it is sent as
 * a string, not a nested object.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal fun buildFunctionSpec(toolUse: ToolUseBlock): (JsonObjectBuilder.() -> Unit) = {
    put("name", JsonPrimitive(toolUse.name))
    put("arguments", JsonPrimitive(toolUse.input.toString()))
}
