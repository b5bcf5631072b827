/*
 * JSON array helper that drops duplicate strings.
 */
package io.soltemex.server.routes

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/**
 * Adds each distinct value once, in first-seen order.
 */
private fun JsonArrayBuilder.distinctStrings(values: List<String>) {
    // The list [a, b, a] adds a, then b.
    values.distinct().forEach(this::add)
}
