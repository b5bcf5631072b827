/*
 * Writes one input_text part from the message content, using an empty string when the content is
 * null.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class UserTextPart(
    private val msg: LlmMessage
) {
    operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "input_text")
        builder.put("text", msg.content ?: "")
    }
}
