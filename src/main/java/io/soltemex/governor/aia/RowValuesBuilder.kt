/*
 * Appends each row's value at the key to a JSON array as a double, one entry per row, in row
 * order.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.doubleOrNull

internal class RowValuesBuilder(
    private val rows: List<JsonObject>,
    private val key: String,
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        rows.forEach { row ->
            val num = (row[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
            // Missing, non-primitive or non-numeric values are added as 0.0, so no row drops out.
            builder.add(num)
        }
    }
}
