/*
 * Maps a regex match to its text after SectionRunner.normalizeNumber.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

object MatchCleaner {
    fun cleanMatch(result: MatchResult): String = SectionRunner.normalizeNumber(result.value)
}
