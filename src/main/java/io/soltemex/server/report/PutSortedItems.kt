/*
 * Writes a set's strings into a JSON array in sorted order, so equal sets always give the same
 * array.
 */
package io.soltemex.server.report

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/** Set → 정렬된 JSON 문자열 배열. */
class PutSortedItems(private val items: Set<String>) : ((JsonArrayBuilder) -> Unit) {
    override fun invoke(b: JsonArrayBuilder): Unit = with(b) { items.sorted().forEach { add(it) } }
}
