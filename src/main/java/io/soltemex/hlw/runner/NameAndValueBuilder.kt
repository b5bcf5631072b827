/*
 * Fills a given JSON object builder with a "name" field and a numeric "value" field.
 */
package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

internal class NameAndValueBuilder(
    private val name: String,
    private val element: JsonElement
) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) = builder.buildNameAndValue()

    private fun JsonObjectBuilder.buildNameAndValue() {
        put("name", name)
        // A non-primitive element or non-numeric text such as "abc" falls back to 0.0.
        put("value", (element as? JsonPrimitive)?.doubleOrNull ?: 0.0)
    }
}
