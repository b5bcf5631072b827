package io.soltemex.hlw.runner

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.add

/** Key/Value 테이블 헤더 행을 두 셀("Key", "Value")로 채운다. */
object HeaderRowFiller {
    /**
     * Appends two cells per call, Key before Value, matching two-column rows.
     */
    fun fillHeader(target: JsonArrayBuilder) {
        target.add("Key")
        target.add("Value")
    }
}
