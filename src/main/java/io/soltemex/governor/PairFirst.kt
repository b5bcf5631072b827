/*
 * Maps a string pair to its first element as a CharSequence.
 */
package io.soltemex.governor

private object PairFirst : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence = pair.first
}
