/*
 * Swaps any regex match containing the marker for a fixed notice, and returns other matches
 * unchanged.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private class ReplaceFence(private val marker: String) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence =
        if (m.value.contains(marker)) "[갤러리 인용 생략 — 직전 응답의 이미지 URL 미검증]" else m.value
}
