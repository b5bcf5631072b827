/*
 * Turns a match into its mapped label in brackets; an unknown group 1 key deletes the match.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

private class BracketLabelReplacer(
    private val map: Map<String, String>,
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val n = m.groupValues[1]
        val l = map[n] ?: return ""
        return "[$l]"
    }
}
