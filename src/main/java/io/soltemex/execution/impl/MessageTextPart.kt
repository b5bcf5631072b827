/*
 * Writes a text part from the message content, and ContentPartsBuilder calls it only when the
 * content is not null or blank.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class MessageTextPart(private val msg: LlmMessage) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(msg.content))
    }
}
