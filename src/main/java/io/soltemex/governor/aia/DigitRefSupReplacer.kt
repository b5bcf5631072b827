package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * Restores an escaped sup tag as <sup data-ref="refId"></sup>.
 * Ref ids without any digit are dropped.
 */
internal object DigitRefSupReplacer {
    fun replaceDigitRefs(match: MatchResult): CharSequence {
        // A tag for "ref-s7" is restored, while "ref-" or "ref-abc" is replaced with "".
        return if (match.groupValues[1].any { it.isDigit() }) {
            "<sup data-ref=\"${match.groupValues[1]}\"></sup>"
        } else {
            ""
        }
    }
}
