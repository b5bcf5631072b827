/*
 * Returns capture group 1 after removing any trailing backticks, colons, commas and periods.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object EndpointPathTrimmer : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String =
        result.groupValues[1].trimEnd('`', ':', ',', '.')
}
