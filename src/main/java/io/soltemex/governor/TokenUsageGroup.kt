package io.soltemex.governor

import kotlin.text.MatchResult

/** Token usage — 정규식 매치 결과에서 첫 번째 capture group 문자열을 추출한다. */
internal object TokenUsageGroup : (MatchResult) -> String {
    /**
     * The regex needs at least one capture group, or indexing throws.
     */
    override fun invoke(result: MatchResult): String = result.groupValues[1]
}
