/*
 * Builds a system-role message from systemPromptCacheable, as a cache-marked one-part array when
 * explicitCache is set, else a plain string.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

internal fun buildSystemMessage(
    stable: Int?,
    request: LlmRequest,
    explicitCache: Boolean,
): (JsonObjectBuilder.() -> Unit) = {
    put("role", JsonPrimitive("system"))
    val text =
        if (stable != null) {
            // Suffix past the stable prefix; stable 5 on abcdefgh gives fgh.
            request.systemPromptCacheable!!.substring(stable)
        } else {
            request.systemPromptCacheable!!
        }
    if (explicitCache) {
        putJsonArray(
            "content",
            buildCachedTextContent(text),
        )
    } else {
        put("content", JsonPrimitive(text))
    }
}
