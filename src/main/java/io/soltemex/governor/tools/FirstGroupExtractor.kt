package io.soltemex.governor.tools

/** Regex match의 첫 번째 group 값 추출 */
internal object FirstGroupExtractor {
    /**
     * Throws if the pattern has no capture group, and gives "" if group 1 did not take part.
     */
    fun firstGroup(result: MatchResult): String = result.groupValues[1]
}
