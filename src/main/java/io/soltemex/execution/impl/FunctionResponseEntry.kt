/*
 * Wraps a tool result message in an object keyed functionResponse, and FunctionResponsePart fills
 * its name and response.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

internal class FunctionResponseEntry(private val msg: LlmMessage) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("functionResponse", FunctionResponsePart(msg))
    }
}
