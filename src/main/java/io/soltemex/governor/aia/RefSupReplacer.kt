/*
 * Turns the match's first group into an empty sup with that data-ref.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

internal object RefSupReplacer {
    fun formatRefSup(match: MatchResult): CharSequence =
        "<sup data-ref=\"${match.groupValues[1]}\"></sup>"
}
