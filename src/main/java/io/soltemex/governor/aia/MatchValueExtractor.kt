/*
 * Returns a regex match's full matched text, ignoring its groups.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult

internal object MatchValueExtractor : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String {
        return match.value
    }
}
