/*
 * Returns a match's first capture group with surrounding whitespace trimmed, so " Kim " becomes
 * "Kim".
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object UserNameExtractor {
    fun extractUserName(match: MatchResult) = match.groupValues[1].trim()
}
