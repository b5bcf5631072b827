/*
 * Maps a regex match to group one's text, which is empty if that group did not match.
 */
package io.soltemex.governor.aia

internal object GroupOneExtractor3 : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
