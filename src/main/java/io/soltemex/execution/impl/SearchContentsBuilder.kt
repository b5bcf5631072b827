/*
 * Appends exactly one content object for the query, so the array holds a single user turn.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal class SearchContentsBuilder(private val query: String) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject { SearchContentBuilder(query)(this) }
    }
}
