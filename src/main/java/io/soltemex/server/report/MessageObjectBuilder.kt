package io.soltemex.server.report

import io.soltemex.server.report.ProblemReport.ChatMessage
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * Builds one chat message as a JSON object (masked). [index] keys the turn lookup; the turn number is
 * written only when known, and the parsed steps are included when the metadata holds a JSON array.
 */
internal class MessageObjectBuilder(
    private val message: ChatMessage,
    private val turns: Map<Int, Int>,
    private val index: Int,
    private val secrets: Set<String>,
    private val mask: (String) -> String
) : (JsonObjectBuilder) -> Unit {

    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", message.role)
        // The turn key is left out, not written as null, when index has no entry in turns.
        turns[index]?.let { builder.put("turn", it) }
        // The same instant is written twice: as ISO-8601 UTC text (0 gives 1970-01-01T00:00:00Z)
        // and as raw epoch milliseconds.
        builder.put("time", Instant.ofEpochMilli(message.timestamp).toString())
        builder.put("timestamp", message.timestamp)
        builder.put("content", ProblemReport.maskNullable(secrets, mask, message.content).orEmpty())
        val steps = ProblemReport.parseJsonArray(message.metadata)
        // The steps key appears only when the metadata parses as an array, and each element is
        // mapped through a Redact.
        if (steps != null) {
            builder.put("steps", JsonArray(steps.map { ProblemReport.mapStrings(it, Redact(secrets, mask)) }))
        }
    }
}
