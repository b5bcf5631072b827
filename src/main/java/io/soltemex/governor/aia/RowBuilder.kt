/*
 * Fills one JSON object with a label, a values array drawn from every row, and an optional unit.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class RowBuilder(
    private val label: String,
    private val unit: String,
    private val rows: List<JsonObject>,
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("label", label)
        builder.putJsonArray("values") {
            // The label is also the key that RowValuesBuilder reads from each row.
            RowValuesBuilder(rows, label).invoke(this)
        }
        // A blank or whitespace-only unit leaves the unit field out.
        if (unit.isNotBlank()) builder.put("unit", unit)
    }
}
