/*
 * Writes one input_image part whose nested image_url object holds the data URL built by
 * ImageUrlValue.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class InputImagePart(

    private val image: LlmImage

) {

    operator fun invoke(builder: JsonObjectBuilder) {

        builder.put("type", "input_image")
        builder.putJsonObject("image_url") {
            ImageUrlValue(image)(this)
        }
    }
}
