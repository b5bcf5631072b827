package io.soltemex.governor.aia

internal object PairLineFormatter : (Pair<String, String>) -> CharSequence {
    /**
     * Each side is cut to 20 characters, so a 30-character value shows only its first 20.
     */
    override fun invoke(pair: Pair<String, String>): CharSequence =
        " | ${pair.first.take(20)} → ${pair.second.take(20)}"
}
