/*
 * Wraps an image in an object whose only key is inlineData, which holds the MIME type and the
 * Base64 data.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

internal class InlineImageEntry(private val image: LlmImage) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("inlineData", ImageDataBody(image))
    }
}
