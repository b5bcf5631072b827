package io.soltemex.governor.aia

object NumberParser : (kotlin.text.MatchResult) -> Double? {
    override fun invoke(
        m: kotlin.text.MatchResult,
    ): Double? =
        m.value.replace(",", "").toDoubleOrNull()
}
