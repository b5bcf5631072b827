package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * Strip duplicate names — "Company(Company)" → "Company".
 */
internal object RefUnwrapReplacer {
    /**
     * Keeps group 1 and drops the repeated copy in parentheses.
     */
    fun unwrapRefGroup(match: MatchResult): CharSequence = match.groupValues[1]
}
