/*
 * Appends one object to the JSON array and fills it through GoogleSearchToolBuilder, giving
 * [{"google_search": {}}].
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

internal object GoogleSearchToolsBuilder : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        builder.addJsonObject { GoogleSearchToolBuilder(this) }
    }
}
