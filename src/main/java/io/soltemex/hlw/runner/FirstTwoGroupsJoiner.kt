/*
 * Joins a match's first two capture groups with a space, so the pattern needs at least two groups.
 */
package io.soltemex.hlw.runner

import kotlin.text.MatchResult

internal object FirstTwoGroupsJoiner : (MatchResult) -> CharSequence {
    override fun invoke(r: MatchResult): CharSequence = r.groupValues[1] + " " + r.groupValues[2]
}
