/*
 * Writes the single user item for a request that carries only a prompt.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class UserPromptItem(
    private val request: LlmRequest
) {
    operator fun invoke(builder: JsonObjectBuilder) {

        builder.put("role", "user")

        // With no images, content is a plain string; otherwise it is an array of the text part
        // followed by one image part per image.
        if (request.images.isEmpty()) {

            builder.put("content", request.prompt)

        } else {

            builder.putJsonArray("content") {
                PromptMultipartContent(request)(this)
            }
        }
    }
}
