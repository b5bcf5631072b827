/*
 * Builds one tool_calls entry: the tool-use id, type function, and a function object holding name
 * and stringified arguments.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonObject

internal fun buildToolCallEntry(toolUse: ToolUseBlock): (JsonObjectBuilder.() -> Unit) = {
    put("id", JsonPrimitive(toolUse.id))
    put("type", JsonPrimitive("function"))
    putJsonObject("function", buildFunctionSpec(toolUse))
}
