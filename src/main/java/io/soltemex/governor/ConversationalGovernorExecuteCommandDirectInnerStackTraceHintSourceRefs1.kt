package io.soltemex.governor

import kotlin.text.MatchResult

/**
 * Keeps frames whose file contains the project prefix or io.soltemex anywhere, not only at the start.
 */
private class ConversationalGovernorExecuteCommandDirectInnerStackTraceHintSourceRefs1(
    private val governor: ConversationalGovernor,
) : (MatchResult) -> Boolean {
    override fun invoke(it: MatchResult): Boolean {
        val file = it.groupValues[1]
        // projectSourcePrefix 매칭 OR io.soltemex 패키지.
        return file.contains(governor.projectSourcePrefix) || file.contains("io.soltemex")
    }
}
