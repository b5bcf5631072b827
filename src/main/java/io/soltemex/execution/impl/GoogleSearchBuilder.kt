/*
 * Adds nothing to the builder, so "google_search" is serialized as an empty object.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder

internal object GoogleSearchBuilder : (JsonObjectBuilder) -> Unit {
    // google_search는 빈 객체로 전달된다
    override fun invoke(builder: JsonObjectBuilder) {}
}
