package io.soltemex.governor.aia

import kotlin.text.MatchResult

/** 매치 끝 마침표/콤마 제거 */
object TrailingPunctTrimmer {
    /**
     * Strips every trailing dot and comma, e.g. "3.5.," becomes "3.5".
     */
    fun trimTrailingPunct(m: MatchResult): String = m.value.trimEnd('.', ',')
}
