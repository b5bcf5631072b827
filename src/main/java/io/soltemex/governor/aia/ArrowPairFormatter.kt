package io.soltemex.governor.aia

/**
 * Renders a pair as "first → second", e.g. ("a", "b") gives "a → b".
 */
internal object ArrowPairFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(p1: Pair<String, String>): CharSequence {
        return "${p1.first} \u2192 ${p1.second}"
    }
}
