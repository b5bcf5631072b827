/*
 * Builds a system-role message whose content is the request's systemPrompt as one plain string,
 * without cache parts.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal fun buildStaticSystemMessage(request: LlmRequest): (JsonObjectBuilder.() -> Unit) = {
    put("role", JsonPrimitive("system"))
    put("content", JsonPrimitive(request.systemPrompt))
}
