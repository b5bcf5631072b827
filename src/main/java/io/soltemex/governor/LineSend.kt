/*
 * Sends a Line action's target and message through the governor with the session's last message
 * time, and returns the governor's result string.
 */
package io.soltemex.governor

import io.soltemex.governor.ConversationalGovernor.AgentAction

/**
 * [AgentAction.Line] 을 [ConversationalGovernor.sendLine] 으로 보낸다.
 */
internal class LineSend(
    private val governor: ConversationalGovernor,
    private val action: AgentAction,
    private val session: ConversationSession2,
) {
    suspend fun runSuspended(): String {
        // Any action other than Line throws ClassCastException here.
        val a = action as AgentAction.Line
        return governor.sendLine(a.target, a.message, session.lastMessageAt)
    }
}
