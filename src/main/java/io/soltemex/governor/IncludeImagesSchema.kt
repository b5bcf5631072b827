/*
 * Writes a boolean schema for whether the document should contain images; its description limits
 * it to DOCUMENT_AUTHOR and sets it false when images aren't asked for or are refused.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

object IncludeImagesSchema {
    const val DESCRIPTION = "DOCUMENT_AUTHOR only. true when the user asks for images, photos, or illustrations in the document; false when they do not ask for them or say to leave them out."

    fun describeIncludeImages(builder: JsonObjectBuilder) {
        builder.put("type", "boolean")
        builder.put("description", DESCRIPTION)
    }
}
