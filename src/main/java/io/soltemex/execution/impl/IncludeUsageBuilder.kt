/*
 * Fills stream_options with include_usage true, so a streamed reply also reports its token usage.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

object IncludeUsageBuilder : (JsonObjectBuilder) -> Unit {
    override fun invoke(builder: JsonObjectBuilder) {
        builder.put("include_usage", JsonPrimitive(true))
    }
}
