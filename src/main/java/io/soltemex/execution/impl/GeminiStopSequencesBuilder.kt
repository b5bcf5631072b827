/*
 * Adds each given stop sequence to the array as a string, in order.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * DSL-based stop sequences JSON array builder.
 */
internal class GeminiStopSequencesBuilder(
    private val stops: List<String>
) : (JsonArrayBuilder) -> Unit {

    override fun invoke(builder: JsonArrayBuilder) {
        for (stop in stops) {
            // Turns the two-character escape backslash-n into a real newline; for example, END\nX
            // becomes END, a newline, then X.
            builder.add(JsonPrimitive(stop.replace("\\n", "\n")))
        }
    }
}
