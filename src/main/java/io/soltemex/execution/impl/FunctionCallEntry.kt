/*
 * Wraps one tool use block in an object whose only key is functionCall, and FunctionCallBody fills
 * it.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

internal class FunctionCallEntry(private val tu: ToolUseBlock) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("functionCall", FunctionCallBody(tu))
    }
}
