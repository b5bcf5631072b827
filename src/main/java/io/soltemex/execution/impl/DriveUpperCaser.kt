package io.soltemex.execution.impl

import java.util.Locale
import kotlin.text.MatchResult

/**
 * 드라이브 문자 대문자 정규화. 예: "c:/path" → "C:/path"
 */
internal object DriveUpperCaser : (MatchResult) -> CharSequence {
    /**
     * Group 2 is the drive letter; output always ends ":/".
     */
    override fun invoke(m: MatchResult) =
        m.groupValues[2].uppercase(Locale.ROOT) + ":/"
}
