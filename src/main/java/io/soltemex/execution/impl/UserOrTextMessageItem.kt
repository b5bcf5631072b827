/*
 * Writes a role/content item for any message the history builder does not treat specially.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class UserOrTextMessageItem(
    private val msg: LlmMessage,
    private val request: LlmRequest
) {
    operator fun invoke(builder: JsonObjectBuilder) {

        builder.put("role", msg.role)

        // Only user messages get multipart content, and only when the request has images; a system
        // message with two request images still gets a plain string.
        if (request.images.isNotEmpty() && msg.role == "user") {

            builder.putJsonArray("content") {
                UserMultipartContent(request, msg)(this)
            }

        } else {

            // Null content becomes an empty string.
            builder.put("content", msg.content ?: "")
        }
    }
}
