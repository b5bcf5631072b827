/*
 * Writes a messages array with exactly one entry, the user message built from the request; no
 * assistant or system turns are added.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/** messages 배열 */
internal class MessagesArrayBuilder(private val request: LlmRequest) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject(UserMessageBuilder(request))
    }
}
