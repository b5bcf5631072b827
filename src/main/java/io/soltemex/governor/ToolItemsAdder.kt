/*
 * Builder callback that appends each string, in list order, to a JSON array as a primitive.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

class ToolItemsAdder(private val items: List<String>) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        // Duplicate items are added again, and an empty list leaves the array unchanged.
        items.forEach { builder.add(JsonPrimitive(it)) }
    }
}
