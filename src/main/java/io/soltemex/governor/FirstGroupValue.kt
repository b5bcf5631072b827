package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * [MatchResult] 한 건에서 첫 번째 group의 값을 꺼낸다.
 * Needs at least one capture group; an unmatched optional group gives "".
 */
object FirstGroupValue : (MatchResult) -> String {
    /**
     * groupValues[0] is the whole match; index 1 throws if the pattern has no group.
     */
    private fun MatchResult.getFirstGroup() = groupValues[1]

    override operator fun invoke(p1: MatchResult): String = p1.getFirstGroup()
}
