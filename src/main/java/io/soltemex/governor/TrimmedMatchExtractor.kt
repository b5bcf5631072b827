package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns the whole matched text, not a group, with surrounding whitespace trimmed.
 */
internal object TrimmedMatchExtractor : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.value.trim()
}
