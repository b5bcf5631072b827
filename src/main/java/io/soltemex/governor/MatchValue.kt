package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Reference usable wherever a (MatchResult) -> String is expected.
 */
val matchValue = ::_matchValue

fun _matchValue(m: MatchResult): String =
    m.value

object MatchValue : (MatchResult) -> String {
    /**
     * Replacement that returns the whole match text unchanged, not any capture group.
     */
    override operator fun invoke(result: MatchResult): String = result.value

    fun matchValue(result: MatchResult): String = result.value
}
