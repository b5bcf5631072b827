package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns the whole matched text and ignores any capture groups.
 */
private object MatchValue : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.value
}
