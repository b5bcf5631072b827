package io.soltemex.governor.tools

/** 첫 번째 group 대문자 정규화 + 두 번째 group과 결합 */
internal class MatchFormatter(private val connector: String) {
    /**
     * Needs two groups. With connector "by " and groups "get" and "/x", the result is "GET by /x".
     */
    fun formatMatch(result: MatchResult): String = result.groupValues[1].uppercase() + " " + connector + result.groupValues[2]
}
