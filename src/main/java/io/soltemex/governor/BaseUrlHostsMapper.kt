/*
 * Builds "host" or "host:port" from capture groups 1 and 2 of a regex match.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

internal object BaseUrlHostsMapper : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String {
        val host = result.groupValues[1]
        // Group 2 may carry a leading colon, so ":8080" becomes "8080"; an empty group yields the
        // bare host.
        val port = result.groupValues[2].removePrefix(":")
        return if (port.isNotEmpty()) "$host:$port" else host
    }
}
