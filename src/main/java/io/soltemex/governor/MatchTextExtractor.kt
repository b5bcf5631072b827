package io.soltemex.governor

import kotlin.text.MatchResult

// A MatchResult's full matched text (repeatedOutputNote).
internal object MatchTextExtractor : (MatchResult) -> String {
    /**
     * The whole match, so any pattern text around a capture stays in the value.
     */
    override fun invoke(m: MatchResult): String = m.value
}
