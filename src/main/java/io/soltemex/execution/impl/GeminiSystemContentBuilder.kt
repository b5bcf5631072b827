/*
 * Fills the system instruction object with a "parts" array that holds the system text as its only
 * text part.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonArray

/**
 * DSL-based system instruction content JSON object builder.
 */
internal class GeminiSystemContentBuilder(
    private val systemText: String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonArray("parts", GeminiSystemPartsBuilder(systemText))
    }
}
