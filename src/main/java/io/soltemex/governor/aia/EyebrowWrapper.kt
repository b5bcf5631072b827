package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * 정규식 매치를 eyebrow 단락 `<p class="a-eyebrow">…</p>` 으로 바꾸는 치환 람다.
 * 매치된 원문은 결과에 포함하지 않는다.
 */
internal class EyebrowWrapper(private val eyebrow: String) : (MatchResult) -> CharSequence {
    /**
     * Returns the same paragraph for every match, whatever text it matched.
     */
    override fun invoke(match: MatchResult): CharSequence =
        "<p class=\"a-eyebrow\">$eyebrow</p>"
}
