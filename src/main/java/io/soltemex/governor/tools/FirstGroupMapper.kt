package io.soltemex.governor.tools

/** 첫 번째 matched group 추출 */
private object FirstGroupMapper {
    fun firstGroup(result: MatchResult): String = result.groupValues[1]
}
