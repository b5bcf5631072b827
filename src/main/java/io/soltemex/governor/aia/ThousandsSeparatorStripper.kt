/*
 * Returns the matched text with every comma removed, so "1,234,567" becomes "1234567" before
 * numeric parsing.
 */
package io.soltemex.governor.aia

object ThousandsSeparatorStripper : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = stripThousandsSeparators(result)
    fun stripThousandsSeparators(result: MatchResult): String = result.value.replace(",", "")
}
