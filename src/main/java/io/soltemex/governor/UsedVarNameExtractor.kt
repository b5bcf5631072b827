package io.soltemex.governor

import kotlin.text.MatchResult

// Variable name from capture group 1 (repairCommandEnvVarNames, used vars).
internal object UsedVarNameExtractor : (MatchResult) -> String {
    /**
     * If group 1 exists but did not take part in the match, this yields an empty string, not null.
     */
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
