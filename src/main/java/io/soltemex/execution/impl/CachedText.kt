/*
 * Appends one text part object to a JSON array, adding the cache_control block only when marker is
 * true.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.putJsonObject

/** One cache-aware text part. */
internal fun JsonArrayBuilder.addCachedText(
    text: String,
    marker: Boolean,
) {
    addJsonObject {
        put("type", JsonPrimitive("text"))
        put("text", JsonPrimitive(text))
        // Unmarked parts carry no cache_control key at all.
        if (marker) putJsonObject("cache_control", CacheControl)
    }
}
