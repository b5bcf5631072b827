/*
 * Appends each string to a JSON array builder as a string primitive, in list order, keeping
 * duplicates.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

internal class StringArrayBuilder(
    private val values: List<String>
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) = builder.addAllStrings()

    private fun JsonArrayBuilder.addAllStrings() {
        values.forEach { v -> add(v) }
    }
}
