/*
 * Fills the cache_control object addCachedText attaches to marked parts: type ephemeral.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

internal val CacheControl: (JsonObjectBuilder.() -> Unit) = {
    put("type", JsonPrimitive("ephemeral"))
}
