/*
 * Writes one input_image part for a prompt image; its nested image_url object is filled by
 * PromptImageUrlValue.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class PromptInputImagePart(

    private val image: LlmImage
) {

    operator fun invoke(builder: JsonObjectBuilder) {

        builder.put("type", "input_image")

        builder.putJsonObject("image_url") {
            PromptImageUrlValue(image)(this)
        }
    }
}
