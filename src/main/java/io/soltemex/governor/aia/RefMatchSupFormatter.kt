/*
 * Wraps the entire matched text as an empty sup tag's data-ref value.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

internal object RefMatchSupFormatter {
    fun formatRefMatch(match: MatchResult): CharSequence =
        "<sup data-ref=\"${match.value}\"></sup>"
}
