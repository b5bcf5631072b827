/*
 * Reads two captured numbers. The first is whole units and the second, with commas removed, counts
 * ten-thousandths of a unit. Returns both the combined value and the total in the smaller unit.
 */
package io.soltemex.governor.aia

object NumberPairParser : (MatchResult) -> List<Double> {
    override fun invoke(result: MatchResult): List<Double> = parseNumberPair(result)
    fun parseNumberPair(result: MatchResult): List<Double> {
        val trillions = result.groupValues[1].toDouble()
        // An empty or non-numeric second group counts as zero. A non-numeric first group throws
        // instead.
        val eojjeo = result.groupValues[2].replace(",", "").toDoubleOrNull() ?: 0.0
        val totalEok = trillions * 10_000 + eojjeo
        // For groups "3" and "1,500", totalEok is 31500.0 and the result is [3.15, 31500.0].
        return listOf(trillions + eojjeo / 10_000, totalEok)
    }
}
