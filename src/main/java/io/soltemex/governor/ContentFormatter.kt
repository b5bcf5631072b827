package io.soltemex.governor

import kotlin.text.MatchResult

/** Rewrites a match as "\nkey: content", unless the line it sits on is a table row. */
private class ContentFormatter(private val text: String) : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        val key = match.groupValues[1]
        val content = match.groupValues[2]

        // Only this line's text before the match counts; any '|' there (e.g. "| a: b") returns the
        // match unchanged.
        return if (
            text
                .substring(startIndex = 0, endIndex = match.range.first)
                .let { it.lastIndexOf('\n').let { i -> if (i >= 0) it.substring(i + 1) else it } }
                .contains('|')
        ) {
            match.value
        } else {
            "\n$key: $content"
        }
    }
}
