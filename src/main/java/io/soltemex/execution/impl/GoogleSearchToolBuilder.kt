/*
 * Puts a "google_search" key whose value is the empty object from GoogleSearchBuilder, used as the
 * one element built by GoogleSearchToolsBuilder.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.putJsonObject

internal object GoogleSearchToolBuilder : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.putJsonObject("google_search") { GoogleSearchBuilder(this) }
    }
}
