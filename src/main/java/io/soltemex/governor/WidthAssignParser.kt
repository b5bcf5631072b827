package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Parses the first captured group of a width-assignment match as an integer.
 */
internal object WidthAssignParser : (MatchResult) -> Int? {
    /**
     * Captures that are non-numeric or overflow Int give null instead of an exception.
     */
    override fun invoke(result: MatchResult): Int? = result.groupValues[1].toIntOrNull()
}
