/*
 * Joins a pair's first and second strings with one tab, like PromptPairFormatter.
 */
package io.soltemex.governor.aia

object TabPairFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(
        pair: Pair<String, String>,
    ): CharSequence = pair.first + "\t" + pair.second
}
