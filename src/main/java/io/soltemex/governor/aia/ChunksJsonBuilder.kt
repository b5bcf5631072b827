/*
 * Fills a kotlinx JSON array builder with the given strings, one element each, in list order.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

private class ChunksJsonBuilder(private val items: List<String>) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        for (item in items) builder.add(item)
    }
}
