/*
 * Reads a regex match as a number after removing commas, so 1,234.5 gives 1234.5 and unparseable
 * text gives null.
 */
package io.soltemex.governor.aia

object NumberParser : (kotlin.text.MatchResult) -> Double? {
    override fun invoke(
        m: kotlin.text.MatchResult,
    ): Double? = parseNumber(m)

    fun parseNumber(result: MatchResult): Double? = result.value.replace(",", "").toDoubleOrNull()
}
