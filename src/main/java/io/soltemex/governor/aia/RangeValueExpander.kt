/*
 * Builds two candidate numbers from a match's two captured groups.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

object RangeValueExpander {
    fun expandRange(m: MatchResult): List<Double> {
        val hi = m.groupValues[1].toDouble()
        val lo = m.groupValues[2].replace(",", "").toDoubleOrNull() ?: 0.0
        // For groups 3 and 5,000 this gives 3.5 and 35000.0.
        return listOf(hi + lo / 10000, hi * 10000 + lo)
    }
}
