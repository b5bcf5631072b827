/*
 * Appends one string per row to a JSON array, holding the row's primitive at the key with newlines
 * turned into spaces.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.contentOrNull

private class ColumnValueFlattener(
    private val rows: List<JsonObject>,
    private val key: String,
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        rows.forEach { row ->
            val raw = (row[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
            // Missing, non-primitive or JSON null values become an empty string, so each row keeps
            // its slot.
            builder.add(raw.replace("\n", " "))
        }
    }
}
