package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Returns capture group 1 of the match in lowercase.
 */
internal object ServiceNameLowercaser : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.groupValues[1].lowercase()
}
