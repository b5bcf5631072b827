/*
 * Appends one part object to the parts array, and SearchPromptBuilder fills its text field from
 * the query.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal class SearchPartsBuilder(private val query: String) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject { SearchPromptBuilder(query)(this) }
    }
}
