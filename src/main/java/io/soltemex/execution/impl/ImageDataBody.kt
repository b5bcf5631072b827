/*
 * Fills an inlineData body with the image's MIME type and its bytes as standard Base64 with
 * padding, so three bytes become four characters.
 */
package io.soltemex.execution.impl

import java.util.Base64
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class ImageDataBody(private val image: LlmImage) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("mimeType", JsonPrimitive(image.mimeType))
        builder.put("data", JsonPrimitive(Base64.getEncoder().encodeToString(image.data)))
    }
}
