package io.soltemex.hlw.runner

import kotlin.text.MatchResult

/**
 * [MatchResult] 에서 첫 번째 캡처 그룹([MatchResult.groupValues] 인덱스 1)을 꺼낸다.
 *
 * 매치에 캡처 그룹이 없으면 [MatchResult.groupValues] 가 인덱스 1에서
 * [IndexOutOfBoundsException] 을 던진다.
 */
object MatchGroupExtractor {
    /**
     * A group that matched nothing yields an empty string, not null.
     */
    fun firstGroup(result: MatchResult): String = result.groupValues[1]
}
