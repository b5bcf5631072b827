package io.soltemex.governor.tools

/** Regex match의 첫 번째 capture group 값 추출 */
private object FirstGroupReader {
    /**
     * Index 1 needs a capture group in the pattern, and an unmatched optional group yields "".
     */
    fun firstGroup(result: MatchResult): String = result.groupValues[1]
}
