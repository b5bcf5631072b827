/*
 * Builds a message keeping its own role; null content becomes an empty string.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal fun buildPlainMessage(msg: LlmMessage): (JsonObjectBuilder.() -> Unit) = {
    put("role", JsonPrimitive(msg.role))
    put("content", JsonPrimitive(msg.content ?: ""))
}
