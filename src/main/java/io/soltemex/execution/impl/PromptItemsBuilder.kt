/*
 * Emits a single-element input array: one user item built from the request's prompt and images.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

class PromptItemsBuilder(
    private val request: LlmRequest
) {
    operator fun invoke(builder: JsonArrayBuilder) {

        builder.addJsonObject {
            UserPromptItem(request)(this)
        }
    }
}
