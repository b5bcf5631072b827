/*
 * Writes one block per attached image, in list order, followed by a single text block carrying the
 * prompt, so the text always comes last.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/** 멀티모달 content 배열 (images/documents + text) */
internal class ContentArrayBuilder(private val request: LlmRequest) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        for (image in request.images) {
            // Only an exact application/pdf MIME type becomes a document block; every other type
            // becomes an image block.
            val blockType = if (image.mimeType == "application/pdf") "document" else "image"
            builder.addJsonObject(ImageBlockBuilder(blockType, image))
        }
        builder.addJsonObject(TextContentBlockBuilder(request))
    }
}
