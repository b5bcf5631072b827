/*
 * Returns capture group 1 of a regex match; an unmatched optional group gives an empty string.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

object PreflightUrlFirstGroup {
    fun firstGroup(result: MatchResult): String {
        return result.groupValues[1]
    }
}
