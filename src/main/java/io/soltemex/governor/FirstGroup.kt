package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns capture group 1 only; the regex must define that group.
 */
private fun firstGroup(m: MatchResult) = m.groupValues[1]
