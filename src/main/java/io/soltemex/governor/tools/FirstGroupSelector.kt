package io.soltemex.governor.tools

/** match group[1] 값 선택 */
internal object FirstGroupSelector {
    /**
     * Throws when the pattern has no group, and an unmatched group gives "".
     */
    fun firstGroup(result: MatchResult): String = result.groupValues[1]
}
