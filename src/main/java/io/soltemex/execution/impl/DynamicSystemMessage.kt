/*
 * Builds a plain system-role message whose content string is the request's systemPromptDynamic,
 * with no cache marking.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal fun buildDynamicSystemMessage(request: LlmRequest): (JsonObjectBuilder.() -> Unit) = {
    put("role", JsonPrimitive("system"))
    put("content", JsonPrimitive(request.systemPromptDynamic))
}
