/*
 * Fills the parts array of the single user content in a fixed order: the system text first when
 * systemInContents is set, then the request's text part, then one entry per image.
 */
package io.soltemex.execution.impl

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * DSL-based parts JSON array builder for user message content.
 */
internal class GeminiPartsBuilder(
    private val systemInContents: Boolean,
    private val systemPlaced: Ref.BooleanRef,
    private val request: LlmRequest,
    private val systemText: String
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        if (systemInContents) {
            builder.addJsonObject(GeminiSystemTextPartBuilder(systemText))
            // Records through the shared reference that the system text is now in contents, so
            // whoever created systemPlaced can see it.
            systemPlaced.element = true
        }
        // Text part
        builder.addJsonObject(GeminiRequestPartBuilder(request))
        // Image parts (Vision)
        for (image in request.images) {
            builder.addJsonObject(InlineImageEntry(image))
        }
    }
}
