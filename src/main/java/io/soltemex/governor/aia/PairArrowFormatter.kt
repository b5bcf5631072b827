/*
 * Renders string pairs with an arrow.
 */
package io.soltemex.governor.aia

// ========== Pair formatter singleton ==========

internal object PairArrowFormatter : kotlin.jvm.functions.Function1<kotlin.Pair<String, String>, CharSequence> {
    fun formatPairArrow(pair: kotlin.Pair<String, String>): CharSequence = "${pair.first} → ${pair.second}"
    override fun invoke(pair: kotlin.Pair<String, String>): CharSequence = formatPairArrow(pair)

    /**
     * Each side is cut to its first 30 characters, so a 40-character key keeps only 30; the line
     * starts with " | ".
     */
    fun formatPair(pair: Pair<String, String>): CharSequence {
        val (k, v) = pair
        return " | ${k.take(30)} → ${v.take(30)}"
    }
}
