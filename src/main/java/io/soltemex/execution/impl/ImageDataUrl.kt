/*
 * Sets url to a data URL: data:, the MIME type, ;base64, then the image bytes in standard Base64.
 */
package io.soltemex.execution.impl

import java.util.Base64

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal fun buildImageDataUrl(image: LlmImage): (JsonObjectBuilder.() -> Unit) = {
    put("url", JsonPrimitive("data:${image.mimeType};base64,${Base64.getEncoder().encodeToString(image.data)}"))
}
