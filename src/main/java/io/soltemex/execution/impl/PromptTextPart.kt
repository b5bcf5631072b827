/*
 * Writes one input_text part whose text is the request prompt.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

class PromptTextPart(
    private val request: LlmRequest
) {
    operator fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", "input_text")
        builder.put("text", request.prompt)
    }
}
