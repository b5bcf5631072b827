/*
 * Adds systemPromptCacheable's first stable characters as one cache-marked part; a null prompt
 * throws.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder

internal fun buildCacheableSystemPromptBlock(
    request: LlmRequest,
    stable: Int,
): (JsonArrayBuilder.() -> Unit) = {
    addCachedText(request.systemPromptCacheable!!.substring(0, stable), marker = true)
}
