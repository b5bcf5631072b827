/*
 * Regex replacement callback whose seen set persists across matches, so only later repeats of a
 * chart type are rewritten.
 */
package io.soltemex.governor.aia

/** Replaces a repeated chart_type with the first candidate type not used yet. */
private class ChartTypeDeduper(
    private val seen: MutableSet<String>,
    private val candidates: List<String>,
) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val type = m.groupValues[1].lowercase()
        if (type in seen) {
            // Example: with seen {bar} and candidates [bar, line], a second bar becomes line; if
            // no candidate is unused, the duplicate stays.
            val replacement = candidates.firstOrNull { it !in seen } ?: type
            seen.add(replacement)
            println("[AIA-C] Dedup chart_type: $type → $replacement")
            return "\"chart_type\": \"$replacement\""
        }
        seen.add(type)
        return m.value
    }
}
