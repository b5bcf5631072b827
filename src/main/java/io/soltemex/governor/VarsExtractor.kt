package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns the text captured by group one of a regex match, untrimmed.
 */
internal object VarsExtractor {
    fun extractGroupValue(match: MatchResult) = match.groupValues[1]
}
