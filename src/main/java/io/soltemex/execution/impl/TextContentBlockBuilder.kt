/*
 * Writes a text content block whose text is the request prompt verbatim; ContentArrayBuilder
 * appends it after any image or document blocks.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/** 텍스트 프롬프트 content block */
internal class TextContentBlockBuilder(private val request: LlmRequest) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("type", JsonPrimitive("text"))
        builder.put("text", JsonPrimitive(request.prompt))
    }
}
