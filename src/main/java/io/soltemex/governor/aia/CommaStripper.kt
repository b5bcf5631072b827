/*
 * Removes every comma from a match, e.g. "1,234,567" becomes "1234567".
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

private object CommaStripper : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String = it.value.replace(",", "")

    fun stripCommas(it: MatchResult): String = invoke(it)
}
