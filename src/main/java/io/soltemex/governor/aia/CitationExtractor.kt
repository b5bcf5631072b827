package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** 인용 부분을 NUL-경계 마커로 치환하며 보관 */
class CitationExtractor(private val citations: MutableList<String>) {
    /**
     * The marker number equals the citation's position in the list.
     */
    fun extractCitation(m: MatchResult): CharSequence {
        citations.add(m.value)
        return "\u0000CITE${citations.size - 1}\u0000"
    }
}
