/*
 * Fills one tools object whose "functionDeclarations" array lists every tool in the request. With
 * no tools, that array is empty.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonArray

/**
 * DSL-based tools content JSON object builder.
 */
internal class GeminiToolsBuilder(
    private val request: LlmRequest
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonArray("functionDeclarations", GeminiFunctionDeclarationsBuilder(request))
    }
}
