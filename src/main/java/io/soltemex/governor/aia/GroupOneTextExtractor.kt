/*
 * Yields the match's first captured group text, unchanged, as the replacement.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

internal object GroupOneTextExtractor {
    fun extractGroupOneText(match: MatchResult): String = match.groupValues[1]
}
