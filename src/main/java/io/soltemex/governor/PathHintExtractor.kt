package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns capture group 1 of the match as is, with no trimming.
 */
internal object PathHintExtractor : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.groupValues[1]
}
