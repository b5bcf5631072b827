/*
 * Appends each held JSON element, in list order, to the given kotlinx JSON array builder.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement

private class ArrayElementAdder(private val items: List<JsonElement>) {
    fun addAll(builder: JsonArrayBuilder) {
        for (item in items) {
            builder.add(item)
        }
    }
}
