/*
 * Turns a regex match in the source text into a normalized number string and its value, or null if
 * the match is dropped.
 */
package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

class NumberMatchMapper(
    private val source: String,
    private val contextRegex: Regex
) {
    fun parseNumber(result: MatchResult): Pair<String, Double>? {
        val cleaned = SectionRunner.normalizeNumber(result.value)
        val number = cleaned.toDoubleOrNull()
        // Drops matches that do not parse or that match yearRegex. Otherwise it keeps decimals,
        // values of 10 or more, and smaller whole numbers only if contextRegex matches in the next
        // 12 characters.
        return if (number == null || SectionRunner.yearRegex.matches(cleaned)) null else {
            val useAfter = source.substring(result.range.last + 1).take(12)
            if (cleaned.contains('.') || number >= 10.0 || contextRegex.containsMatchIn(useAfter)) cleaned to number else null
        }
    }
}
