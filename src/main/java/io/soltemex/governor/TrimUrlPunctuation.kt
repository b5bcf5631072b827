/*
 * Returns the matched text with any trailing periods, commas, semicolons, colons and marks
 * removed.
 */
package io.soltemex.governor

private object TrimUrlPunctuation : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.value.trimEnd('.', ',', ';', ':', '!', '?')
}
