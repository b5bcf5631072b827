/*
 * Adds one object per label to a JSON array, each built by RowBuilder from the shared rows and
 * unit.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject

internal class RowsBuilder(
    private val labels: List<String>,
    private val unit: String,
    private val rows: List<JsonObject>,
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        // An empty label list gives an empty array.
        labels.forEach { label ->
            builder.addJsonObject(RowBuilder(label, unit, rows))
        }
    }
}
