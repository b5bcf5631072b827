/*
 * Returns the text of a match's first capture group, untrimmed; a pattern with no groups throws.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object BodyVarsExtractor {
    fun extractGroupValue(match: MatchResult) = match.groupValues[1]
}
