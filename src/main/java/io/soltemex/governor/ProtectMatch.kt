/*
 * Replaces a regex match with an indexed private-use placeholder and saves it in parts, when the
 * match occurs in text or, if two-plus characters long, in other.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal class ProtectMatch(
    private val text: String,
    private val other: String,
    private val parts: MutableList<String>
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val matched = m.value
        if (matched in text || (matched.length >= 2 && matched in other)) {
            parts.add(matched); return "\ue000${parts.size - 1}\ue001"
        }
        return matched
    }
}
