/*
 * Builds a tool-role message linking tool_call_id to the result content; either null field is sent
 * as an empty string.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal fun buildToolResultMessage(msg: LlmMessage): (JsonObjectBuilder.() -> Unit) = {
    put("role", JsonPrimitive("tool"))
    put("tool_call_id", JsonPrimitive(msg.toolResultId ?: ""))
    put("content", JsonPrimitive(msg.toolResultContent ?: ""))
}
