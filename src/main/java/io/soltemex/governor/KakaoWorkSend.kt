/*
 * Sends a KakaoWork action's target and message through the governor with the session's last
 * message time, and returns the governor's result string.
 */
package io.soltemex.governor

import io.soltemex.governor.ConversationalGovernor.AgentAction

/**
 * [AgentAction.KakaoWork] 를 [ConversationalGovernor.sendKakaoWork] 로 보낸다.
 */
internal class KakaoWorkSend(
    private val governor: ConversationalGovernor,
    private val action: AgentAction,
    private val session: ConversationSession2,
) {
    suspend fun runSuspended(): String {
        // Any action other than KakaoWork throws ClassCastException here.
        val a = action as AgentAction.KakaoWork
        return governor.sendKakaoWork(a.target, a.message, session.lastMessageAt)
    }
}
