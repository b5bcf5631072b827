/*
 * Sends a LineWorks action's target, message and channel through the governor with the session's
 * last message time, returning the governor's result string.
 */
package io.soltemex.governor

import io.soltemex.governor.ConversationalGovernor.AgentAction

/**
 * [AgentAction.LineWorks] 를 [ConversationalGovernor.sendLineWorks] 로 보낸다.
 */
internal class LineWorksSend(
    private val governor: ConversationalGovernor,
    private val action: AgentAction,
    private val session: ConversationSession2,
) {
    suspend fun runSuspended(): String {
        // Any action other than LineWorks throws ClassCastException here.
        val a = action as AgentAction.LineWorks
        return governor.sendLineWorks(a.target, a.message, a.channel, session.lastMessageAt)
    }
}
