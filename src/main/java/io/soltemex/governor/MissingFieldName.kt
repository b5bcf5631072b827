package io.soltemex.governor

import kotlin.text.MatchResult

// Missing field name from capture group 1 (repairPostBodyMissingFields).
internal object MissingFieldName : (MatchResult) -> String {
    /**
     * Group 1 only; an optional group that did not match yields "".
     */
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
