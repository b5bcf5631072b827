/*
 * Returns the stored citation whose index is the match's first captured group.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** NUL-마커 → 인용 원문 복원 */
class CitationRestorer(private val citations: List<String>) {
    fun restoreCitation(m: MatchResult): CharSequence = citations[m.groupValues[1].toInt()]
}
