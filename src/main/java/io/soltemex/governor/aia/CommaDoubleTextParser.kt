package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** 텍스트 → Double? (콤마 제거) */
object CommaDoubleTextParser {
    /**
     * Commas are dropped before parsing: "3,500" gives 3500.0; otherwise null.
     */
    fun toDouble(m: MatchResult): Double? = m.value.replace(",", "").toDoubleOrNull()
}
