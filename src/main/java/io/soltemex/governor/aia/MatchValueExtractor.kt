package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * Maps each match to its whole matched text, ignoring groups.
 */
internal object MatchValueExtractor : (MatchResult) -> String {
    override fun invoke(p1: MatchResult): String {
        return p1.value
    }
}
