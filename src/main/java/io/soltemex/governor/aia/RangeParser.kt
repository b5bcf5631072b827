package io.soltemex.governor.aia

// Yields the amount both in units of ten thousand and as a plain value.
internal object RangeParser : (MatchResult) -> List<Double> {
    override fun invoke(result: MatchResult): List<Double> {
        val low = result.groupValues[1].toDouble()
        val high = result.groupValues[2].replace(",", "").toDoubleOrNull() ?: 0.0
        return listOf(low + high / 10000, low * 10000 + high)
    }
}
