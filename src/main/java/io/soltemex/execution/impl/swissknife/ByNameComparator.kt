package io.soltemex.execution.impl.swissknife

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * ByNameComparator — "name" 필드 오름차순 정렬 (없으면 빈 문자열)
 */
class ByNameComparator() : Comparator<JsonObject> {
    /**
     * A missing name compares as the empty string, so those entries sort first.
     */
    override fun compare(a: JsonObject, b: JsonObject): Int = compareValues(
        a["name"]?.jsonPrimitive?.content ?: "",
        b["name"]?.jsonPrimitive?.content ?: ""
    )
}
