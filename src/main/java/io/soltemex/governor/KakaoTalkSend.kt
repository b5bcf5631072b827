/*
 * Sends a KakaoTalk action's message through the governor with the session's last message time,
 * and returns the governor's result string.
 */
package io.soltemex.governor

import io.soltemex.governor.ConversationalGovernor.AgentAction

/**
 * [AgentAction.KakaoTalk] 을 [ConversationalGovernor.sendKakao] 로 보낸다.
 */
internal class KakaoTalkSend(
    private val governor: ConversationalGovernor,
    private val action: AgentAction,
    private val session: ConversationSession2,
) {
    suspend fun runSuspended(): String {
        // Any action other than KakaoTalk throws ClassCastException here.
        val a = action as AgentAction.KakaoTalk
        return governor.sendKakao(a.message, session.lastMessageAt)
    }
}
