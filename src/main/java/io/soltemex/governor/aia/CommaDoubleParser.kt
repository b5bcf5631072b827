/*
 * Parses a match's text as a Double after removing commas, else null.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

object CommaDoubleParser {
    fun toDouble(m: MatchResult): Double? = m.value.replace(",", "").toDoubleOrNull()
}
