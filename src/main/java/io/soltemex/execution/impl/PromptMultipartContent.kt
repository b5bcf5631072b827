/*
 * Fills a multipart content array with the prompt text first, then one input_image part per
 * request image, in list order.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

class PromptMultipartContent(
    private val request: LlmRequest
) {
    operator fun invoke(builder: JsonArrayBuilder) {

        builder.addJsonObject {
            PromptTextPart(request)(this)
        }

        request.images.forEach { image ->

            builder.addJsonObject {
                PromptInputImagePart(image)(this)
            }
        }
    }
}
