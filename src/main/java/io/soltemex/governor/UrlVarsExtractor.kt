/*
 * Returns the first capture group of a match, with whitespace kept as is.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object UrlVarsExtractor {
    fun extractGroupValue(match: MatchResult) = match.groupValues[1]
}
