/*
 * Returns the first capture group of a regex match, unchanged.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object ExternalHostExtractor : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.groupValues[1]
}
