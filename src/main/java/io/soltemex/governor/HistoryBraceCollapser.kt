package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Replaces a matched block with a count of the `{` characters it contains,
 * or leaves it unchanged when it contains none.
 */
internal object HistoryBraceCollapser : (MatchResult) -> CharSequence {
    override fun invoke(r: MatchResult): CharSequence {
        val matched = r.value
        // Counts every '{', nested ones too: [{"a":{}}] gives 2, not 1.
        val braceCount = matched.count { it == '{' }
        return if (braceCount > 0) "[${braceCount}건 반환]" else r.value
    }
}
