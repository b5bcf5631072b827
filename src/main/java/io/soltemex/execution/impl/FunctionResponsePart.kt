/*
 * Fills a functionResponse body: name is the message's toolResultId, and response is an object
 * that ToolResultResponseBody builds from the result content.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonObject

internal class FunctionResponsePart(private val msg: LlmMessage) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("name", JsonPrimitive(msg.toolResultId))
        builder.putJsonObject("response", ToolResultResponseBody(msg))
    }
}
