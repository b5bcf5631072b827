/*
 * Renders a match as an indented arrow line shaped group1.group2:group3 from its captures.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private object ConversationalGovernorExecuteCommandDirectInnerStackTraceHintSourceRefs2 : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        return "  → ${it.groupValues[1]}.${it.groupValues[2]}:${it.groupValues[3]}"
    }
}
