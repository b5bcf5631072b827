package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns capture group 1, or an empty string if that group did not take part; a regex without any
 * group throws.
 */
private object FirstGroup : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.groupValues[1]
}
