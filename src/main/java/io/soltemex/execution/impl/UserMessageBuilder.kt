/*
 * Builds the single user message, whose role is always user.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

/** user 메시지 (멀티모달 or 텍스트) */
internal class UserMessageBuilder(private val request: LlmRequest) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", JsonPrimitive("user"))

        // With attachments, content is a block array of images then the prompt; with none, content
        // is the plain prompt string.
        if (request.images.isNotEmpty()) {
            builder.putJsonArray("content", ContentArrayBuilder(request))
        } else {
            builder.put("content", JsonPrimitive(request.prompt))
        }
    }
}
