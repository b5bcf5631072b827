package io.soltemex.governor

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder

/** Puts each named tool definition into the JSON object being built. */
class ToolEntriesAdder(private val entries: Map<String, JsonObject>) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        // Entries are added in map order, and put replaces any same-named key the builder already
        // holds.
        entries.forEach { (name, schema) -> builder.put(name, schema) }
    }
}
