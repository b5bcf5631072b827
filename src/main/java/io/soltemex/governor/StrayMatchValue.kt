package io.soltemex.governor

import kotlin.text.MatchResult

// The matched token itself (repairForeignScript, stray tokens).
internal object StrayMatchValue : (MatchResult) -> String {
    /**
     * The whole match (group 0); any capture groups in the pattern are ignored.
     */
    override fun invoke(m: MatchResult): String = m.value
}
