package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** Double? 변환 (콤마 제거) */
object CommaDoubleValueParser {
    /**
     * "12,000" gives 12000.0; unparsable text gives null instead of throwing.
     */
    fun toDouble(m: MatchResult): Double? = m.value.replace(",", "").toDoubleOrNull()
}
