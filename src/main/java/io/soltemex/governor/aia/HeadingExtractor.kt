/*
 * Turns a section regex match into a pair of its first group and its first h2's plain text.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

internal object HeadingExtractor {

    fun extractHeading(result: MatchResult): Pair<String, String>? {
        val sectionContent = result.groupValues[2]
        val h2 = Regex("<h2[^>]*>(.*?)</h2>", RegexOption.DOT_MATCHES_ALL).find(sectionContent)
        val heading = h2?.groupValues?.get(1)?.replace(Regex("<[^>]+>"), " ")?.replace(Regex("\\s+"), " ")?.trim() ?: return null
        if (heading.isBlank()) return null
        // The heading is cut to 120 characters; a missing or blank h2 gives null.
        return Pair(result.groupValues[1], heading.take(120))
    }
}
