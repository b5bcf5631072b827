/*
 * Writes an assistant message object with fixed role and type, whose content array is filled by
 * AssistantContentArray.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class AssistantMessageItem(
    private val msg: LlmMessage
) {
    operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", "assistant")
        builder.put("type", "message")
        // Content is always an array here, never a plain string.
        builder.putJsonArray("content") {
            AssistantContentArray(msg)(this)
        }
    }
}
