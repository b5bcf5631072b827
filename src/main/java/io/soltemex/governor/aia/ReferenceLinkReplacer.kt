package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * Links a ref id to its numbered source anchor.
 * ref-s1 → <sup data-ref="ref-s1"><a href="#ref-3">[3]</a></sup>
 */
internal class ReferenceLinkReplacer(
    private val refIndex: Map<String, Int>,
) {
    /**
     * The id lookup is exact, so group 1 must match the refIndex keys character for character.
     */
    fun replaceLinkRef(match: MatchResult): CharSequence {
        val rawId = match.groupValues[1]
        val num = refIndex[rawId]
        return if (num != null) {
            "<sup data-ref=\"$rawId\"><a href=\"#ref-$num\">[$num]</a></sup>"
        } else {
            // 인덱스에 없는 ref — sup 포함 제거
            ""
        }
    }
}
