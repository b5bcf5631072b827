/*
 * Returns a regex match's first capture group unchanged; the pattern must define one group.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object BodyFieldsExtractor {
    fun extractGroupValue(match: MatchResult) = match.groupValues[1]
}
