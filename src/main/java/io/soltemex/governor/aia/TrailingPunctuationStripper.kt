package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** Trims trailing `.` and `,` from the matched text, then removes the remaining commas. */
internal object TrailingPunctuationStripper {
    /**
     * E.g. "1,234." becomes "1234"; inner periods are kept.
     */
    fun MatchResult.stripTrailingPunctuation(): String =
        value.trimEnd('.', ',').replace(",", "")
}
