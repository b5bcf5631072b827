/*
 * Maps a string pair to its second element as a CharSequence.
 */
package io.soltemex.governor

private object PairSecond : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence = pair.second
}
