/*
 * Also returns capture group one, not two, from a regex match.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private object TriedSecondGroup : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
