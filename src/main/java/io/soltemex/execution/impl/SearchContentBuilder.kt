/*
 * Fills one content object with role "user" and a "parts" array that SearchPartsBuilder fills with
 * a single text part built from the query.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray

internal class SearchContentBuilder(private val query: String) : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("role", JsonPrimitive("user"))
        builder.putJsonArray("parts") { SearchPartsBuilder(query)(this) }
    }
}
