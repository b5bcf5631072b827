package io.soltemex.governor.aia

import kotlin.text.MatchResult

private object MatchValueExtractor : (MatchResult) -> String {
    /**
     * Returns the whole matched text and ignores the capture groups.
     */
    override fun invoke(it: MatchResult): String = it.value
}
