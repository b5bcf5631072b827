package io.soltemex.governor.aia

internal object NumberParser : (MatchResult) -> Double? {
    /**
     * Commas are dropped first, so "1,234.5" becomes 1234.5. Unparseable text gives null.
     */
    override fun invoke(result: MatchResult): Double? = result.value.replace(",", "").toDoubleOrNull()
}
