/*
 * Puts exactly one tools object into the array, so all function declarations are grouped under a
 * single entry.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/**
 * DSL-based tools content JSON array builder.
 */
internal class GeminiToolsContentBuilder(
    private val request: LlmRequest
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject(GeminiToolsBuilder(request))
    }
}
