package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Parses the first captured group of a height-assignment match as an integer.
 */
internal object HeightAssignParser : (MatchResult) -> Int? {
    /**
     * Captures that are non-numeric or outside the Int range give null instead of throwing.
     */
    override fun invoke(result: MatchResult): Int? = result.groupValues[1].toIntOrNull()
}
