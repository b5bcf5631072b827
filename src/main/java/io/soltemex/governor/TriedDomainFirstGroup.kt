/*
 * Reads the first capture group's text; patterns without any group make this index throw.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

object TriedDomainFirstGroup {
    fun firstGroup(result: MatchResult): String {
        return result.groupValues[1]
    }
}
