/*
 * A function object that, when passed to a JSON object builder, adds one text field holding the
 * request's prompt as is.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Writes the request prompt as a single text part object.
 */
internal class GeminiRequestPartBuilder(private val request: LlmRequest) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("text", JsonPrimitive(request.prompt))
    }
}
