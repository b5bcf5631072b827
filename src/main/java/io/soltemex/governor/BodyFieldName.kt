package io.soltemex.governor

import kotlin.text.MatchResult

// Body field name from capture group 1 (repairPostBodyMissingFields).
internal object BodyFieldName : (MatchResult) -> String {
    /**
     * Only the name from group 1 is taken; the rest of the match is dropped.
     */
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
