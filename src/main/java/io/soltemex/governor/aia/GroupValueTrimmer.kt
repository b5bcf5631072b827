package io.soltemex.governor.aia

/**
 * Returns capture group 1, trimmed; the regex must define at least one group or this throws.
 */
internal object GroupValueTrimmer : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.groupValues[1].trim()
}
