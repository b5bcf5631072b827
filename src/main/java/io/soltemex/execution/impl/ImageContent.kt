/*
 * Builds an image_url content part whose nested image_url object comes from buildImageDataUrl;
 * buildMessageContentBlock appends these after text.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonObject

internal fun buildImageContent(image: LlmImage): (JsonObjectBuilder.() -> Unit) = {
    put("type", JsonPrimitive("image_url"))
    putJsonObject("image_url", buildImageDataUrl(image))
}
