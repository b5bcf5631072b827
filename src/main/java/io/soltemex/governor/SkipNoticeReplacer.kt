package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Replaces the matched text with an omission marker.
 */
internal object SkipNoticeReplacer : (MatchResult) -> CharSequence {
    /**
     * The match content is ignored; every match becomes the same marker.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") r: MatchResult) = "[데이터 생략]"
}
