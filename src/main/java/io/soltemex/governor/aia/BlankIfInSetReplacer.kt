/*
 * Regex replacement callback that deletes a match whose first group is in validIds and otherwise
 * keeps it.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

private class BlankIfInSetReplacer(private val validIds: Set<String>) : (MatchResult) -> CharSequence {
    override fun invoke(mr: MatchResult): CharSequence {
        val id = mr.groupValues[1]
        return if (id in validIds) "" else mr.value
    }
}
