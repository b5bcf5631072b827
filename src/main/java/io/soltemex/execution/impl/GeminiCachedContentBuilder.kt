/*
 * Fills a JSON object with a "parts" array holding the system text, passing the array itself to
 * GeminiCachedPartsBuilder.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonArray

/**
 * DSL-based cached system instruction content JSON object builder.
 */
internal class GeminiCachedContentBuilder(
    private val systemText: String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonArray("parts", GeminiCachedPartsBuilder(systemText))
    }
}
