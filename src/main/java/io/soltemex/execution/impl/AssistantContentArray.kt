/*
 * Appends exactly one JSON object to a content array, filled by AssistantTextPart from the wrapped
 * message.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

class AssistantContentArray(
    private val msg: LlmMessage
) {
    operator fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject {
            AssistantTextPart(msg)(this)
        }
    }
}
