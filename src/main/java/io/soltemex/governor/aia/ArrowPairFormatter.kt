/*
 * Joins a string pair with a spaced right arrow, giving "a → b".
 */
package io.soltemex.governor.aia

internal object ArrowPairFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence {
        return "${pair.first} \u2192 ${pair.second}"
    }
}
