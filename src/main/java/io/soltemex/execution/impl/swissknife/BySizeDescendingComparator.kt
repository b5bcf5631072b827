/*
 * Sorts JSON entries largest-first by their numeric "size" field.
 */
package io.soltemex.execution.impl.swissknife

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * BySizeDescendingComparator — "size" 필드 내림차순 정렬 (없으면 0)
 */
class BySizeDescendingComparator() : Comparator<JsonObject> {
    /**
     * Passing b before a gives descending order, and a missing size counts as 0, so sizes 5, none
     * and 12 sort as 12, 5, none.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int = compareValues(
        b["size"]?.jsonPrimitive?.long ?: 0L,
        a["size"]?.jsonPrimitive?.long ?: 0L
    )
}
