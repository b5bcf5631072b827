/*
 * Builds a system-role message whose content array holds the cacheable system prompt's first
 * stable characters as one cache-marked text part.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

internal fun buildCacheableSystemMessage(
    request: LlmRequest,
    stable: Int,
): (JsonObjectBuilder.() -> Unit) = {
    put("role", JsonPrimitive("system"))
    putJsonArray("content", buildCacheableSystemPromptBlock(request, stable))
}
