/*
 * Gives the first captured group of a regex match, both as a plain function and as a function
 * object; a pattern with no group makes either one throw.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private fun firstGroup(m: MatchResult) = m.groupValues[1]

private object FirstGroup : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.groupValues[1]
}
