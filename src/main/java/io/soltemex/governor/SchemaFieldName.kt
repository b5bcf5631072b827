package io.soltemex.governor

import kotlin.text.MatchResult

// Schema field name from capture group 1 (repairPostBodyMissingFields).
internal object SchemaFieldName : (MatchResult) -> String {
    /**
     * Returns group 1 alone, without the surrounding schema text that was matched.
     */
    override fun invoke(m: MatchResult): String = m.groupValues[1]
}
