/*
 * Writes the messages picked by indices as a JSON array, in the order the indices list gives,
 * passing each one to MessageObjectBuilder with the shared turns map, secrets and mask.
 */
package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.ChatMessage
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

/** Builds the transcript messages array by adding one object per listed message index. */
internal class MessageArrayBuilder(
    private val indices: List<Int>,
    private val messages: List<ChatMessage>,
    private val turns: Map<Int, Int>,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        // Every index must be valid for messages or the lookup throws, and a repeated index writes
        // that message twice.
        indices.forEach { i ->
            val msg = messages[i]
            builder.addJsonObject(MessageObjectBuilder(msg, turns, i, secrets, mask))
        }
    }
}
