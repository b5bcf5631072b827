/*
 * Joins a pair's first and second strings with a single tab.
 */
package io.soltemex.governor.aia

object PromptPairFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence =
        pair.first + "\t" + pair.second
}
