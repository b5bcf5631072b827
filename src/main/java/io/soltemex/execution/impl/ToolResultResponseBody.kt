/*
 * Fills a tool result response: result is the content, or an empty string when it is null. The
 * error key is set to true only when the result is flagged as an error, and is left out otherwise.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class ToolResultResponseBody(private val msg: LlmMessage) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("result", JsonPrimitive(msg.toolResultContent ?: ""))
        if (msg.toolResultIsError) builder.put("error", JsonPrimitive(true))
    }
}
