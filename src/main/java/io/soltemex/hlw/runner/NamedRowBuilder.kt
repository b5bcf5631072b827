/*
 * Writes one row into a JSON object builder: the key column is copied from the source object as
 * text, then each listed column is copied as a number.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

internal class NamedRowBuilder(
    private val key: String,
    private val obj: JsonObject,
    private val names: List<String>
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) = builder.buildNamedRow()

    private fun JsonObjectBuilder.buildNamedRow() {
        // A missing, null or non-primitive key value becomes the empty string.
        val keyContent = (obj[key] as? JsonPrimitive)?.contentOrNull ?: ""
        put(key, keyContent)
        names.forEach { columnName ->
            val columnValue = (obj[columnName] as? JsonPrimitive)?.doubleOrNull ?: 0.0
            // A missing or non-numeric column becomes 0.0, and if key is also listed in names,
            // this later put replaces its text.
            put(columnName, columnValue)
        }
    }
}
