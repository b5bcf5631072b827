/*
 * Parses a match as a number, rejecting year-like values and small integers.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** 연도 아닌 합리적 수치만 Double */
object PlausibleFigureParser {
    fun plausibleFigure(m: MatchResult): Double? {
        val s = m.value.replace(",", "").trimEnd('.')
        val n = s.toDoubleOrNull() ?: return null
        if (s.matches(Regex("(19|20)\\d\\d"))) return null
        // "7." becomes "7" and is rejected; 7.5 and 12 pass.
        if (!s.contains('.') && n < 10) return null
        return n
    }
}
