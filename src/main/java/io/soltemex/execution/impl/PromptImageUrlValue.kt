/*
 * Writes the url field of a prompt image as a data URL: the MIME type, then the Base64 of the
 * image bytes.
 */
package io.soltemex.execution.impl

import java.util.Base64

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class PromptImageUrlValue(
    private val image: LlmImage
) {
    operator fun invoke(builder: JsonObjectBuilder) {

        // Encodes the whole byte array at once, with padding and no line breaks.
        val base64 = Base64.getEncoder()
            .encodeToString(image.data)

        builder.put(
            "url",
            "data:${image.mimeType};base64,$base64"
        )
    }
}
