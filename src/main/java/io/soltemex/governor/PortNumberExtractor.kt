package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns the first capture group of a match, used to collect port numbers.
 */
internal object PortNumberExtractor : (MatchResult) -> String {
    /**
     * Same group rule as FieldWhitelistExtractor: the pattern needs a capture group.
     */
    override fun invoke(r: MatchResult) = r.groupValues[1]
}
