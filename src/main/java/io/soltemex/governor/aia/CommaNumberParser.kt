/*
 * Drops commas and parses the match: "1,234.5" gives 1234.5, and unparsable text gives null.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

internal object CommaNumberParser : (MatchResult) -> Double? {
    override fun invoke(match: MatchResult): Double? {
        return match.value.replace(",", "").toDoubleOrNull()
    }
}
