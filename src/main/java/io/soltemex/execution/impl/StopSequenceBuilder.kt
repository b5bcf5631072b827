/*
 * Turns stop sequences into JSON array items, replacing each literal backslash-n pair with a real
 * newline.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

class StopSequenceBuilder(private val stops: List<String>) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        stops.forEach { builder.add(JsonPrimitive(it.replace("\\n", "\n"))) }
    }
}
