/*
 * Returns the text of capture group one from a regex match.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private object TriedFirstGroup : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
