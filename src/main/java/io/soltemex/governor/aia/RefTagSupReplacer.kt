/*
 * Emits an empty sup carrying group one as data-ref, which drops any brackets around the match.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

internal object RefTagSupReplacer {
    fun replaceRefTag(match: MatchResult): CharSequence =
        "<sup data-ref=\"${match.groupValues[1]}\"></sup>"
}
