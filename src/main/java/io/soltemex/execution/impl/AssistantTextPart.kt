/*
 * Writes one output_text part whose text is the message content as it stands.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class AssistantTextPart(
    private val msg: LlmMessage
) {
    operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "output_text")
        builder.put("text", msg.content)
    }
}
