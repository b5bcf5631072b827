package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * DSL-based system parts JSON array builder for system message content.
 */
internal class GeminiSystemPartsBuilder(
    private val systemText: String
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        // Always exactly one part; the system text is never split across parts.
        builder.addJsonObject(GeminiSystemTextPartBuilder(systemText))
    }
}
