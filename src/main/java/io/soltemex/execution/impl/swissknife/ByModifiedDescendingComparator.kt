/*
 * Sorts JSON entries newest-first by comparing their "modified" values as text.
 */
package io.soltemex.execution.impl.swissknife

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * ByModifiedDescendingComparator — "modified" 필드 내림차순 정렬 (없으면 빈 문자열)
 */
class ByModifiedDescendingComparator() : Comparator<JsonObject> {
    /**
     * Passing b before a reverses the natural string order, and an entry without "modified" counts
     * as an empty string, so it sorts last.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int = compareValues(
        b["modified"]?.jsonPrimitive?.content ?: "",
        a["modified"]?.jsonPrimitive?.content ?: ""
    )
}
