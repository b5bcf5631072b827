/*
 * Labels a number match "pp" or "pct" from the text right after it, and ppRegex is checked first.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

private class PercentUnitMatcher(
    private val text: String,
    private val ppRegex: Regex,
    private val pctRegex: Regex,
) : (MatchResult) -> Pair<String, String>? {
    override fun invoke(match: MatchResult): Pair<String, String>? {
        // Only the next 24 characters are searched, or fewer near the end of the text.
        val after = text.substring(match.range.last + 1).take(24)
        val u = when {
            ppRegex.containsMatchIn(after) -> "pp"
            pctRegex.containsMatchIn(after) -> "pct"
            else -> null
        }
        // No unit gives null; otherwise commas are dropped, e.g. ("1250", "pct").
        return u?.let { match.value.replace(",", "") to it }
    }
}
