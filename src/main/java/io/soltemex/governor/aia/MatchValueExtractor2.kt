/*
 * Function object that returns a regex match's whole matched text, for use in map calls.
 */
package io.soltemex.governor.aia

object MatchValueExtractor2 : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = matchValue(result)
    fun matchValue(result: MatchResult): String = result.value
}
