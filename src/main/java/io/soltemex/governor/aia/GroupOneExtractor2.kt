/*
 * Regex callback that returns the text of a match's first capture group.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

private object GroupOneExtractor2 : (MatchResult) -> String {
    override fun invoke(mr: MatchResult): String = run { mr.groupValues[1] }
}
