/*
 * Builds an assistant-role JSON message: content is the text, or an empty string when null or
 * blank, and tool_calls lists each tool-use block.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

internal fun buildAssistantMessage(msg: LlmMessage): (JsonObjectBuilder.() -> Unit) = {
    put("role", JsonPrimitive("assistant"))
    if (msg.content.isNullOrBlank()) {
        put("content", JsonPrimitive(""))
    } else {
        put("content", JsonPrimitive(msg.content))
    }
    putJsonArray("tool_calls", buildToolCallList(msg))
}
