/*
 * Builds the tool_choice object that forces one named function: type function, plus a function
 * object holding only that name.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonObject

class ToolFunctionBuilder(private val toolName: String) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", JsonPrimitive("function"))
        builder.putJsonObject("function") {
            put("name", JsonPrimitive(toolName))
        }
    }
}
