/*
 * Formats a match's first group as an indented Caused by line, capped at 100 characters.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private object ConversationalGovernorExecuteCommandDirectInnerStackTraceHintCausedBy : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        return "  Caused by: ${it.groupValues[1].take(100)}"
    }
}
