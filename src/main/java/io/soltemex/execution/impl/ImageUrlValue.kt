/*
 * Writes the url field of an image as a data URL built from the image bytes.
 */
package io.soltemex.execution.impl

import java.util.Base64

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class ImageUrlValue(
    private val image: LlmImage
) {
    operator fun invoke(builder: JsonObjectBuilder) {
        // Standard Base64 with padding; image/png yields data:image/png;base64,... .
        val base64 = Base64.getEncoder().encodeToString(image.data)
        builder.put("url", "data:${image.mimeType};base64,$base64")
    }
}
