package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns the first capture group of a match, used to collect entity field names.
 */
internal object FieldWhitelistExtractor : (MatchResult) -> String {
    /**
     * The pattern needs a capture group; otherwise groupValues[1] throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(r: MatchResult) = r.groupValues[1]
}
