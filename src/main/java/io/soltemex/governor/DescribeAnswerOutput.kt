/*
 * Formats a JSON object's "answer" and "output" text as one bullet line for comparison.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

val describeAnswerOutput = ::_describeAnswerOutput

fun _describeAnswerOutput(o: JsonObject): String {
    // A missing, non-primitive or JSON null field becomes an empty string.
    val answer = (o["answer"] as? JsonPrimitive)?.contentOrNull ?: ""
    val output = (o["output"] as? JsonPrimitive)?.contentOrNull ?: ""
    return "- answer says $answer / output shows $output"
}
