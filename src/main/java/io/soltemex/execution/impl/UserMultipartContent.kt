/*
 * Fills a user message's content array with the message text part first, then one input_image part
 * per request image.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

class UserMultipartContent(
    private val request: LlmRequest,
    private val msg: LlmMessage
) {
    operator fun invoke(builder: JsonArrayBuilder) {

        builder.addJsonObject {
            UserTextPart(msg)(this)
        }

        // Images come from the request, not the message, so every user message gets the same
        // images.
        request.images.forEach { image ->
            builder.addJsonObject {
                InputImagePart(image)(this)
            }
        }
    }
}
