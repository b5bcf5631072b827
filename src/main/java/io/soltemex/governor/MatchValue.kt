package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Reference usable wherever a (MatchResult) -> String is expected.
 */
val matchValue = ::_matchValue

fun _matchValue(m: MatchResult): String =
    m.value
