package io.soltemex.governor

import io.soltemex.governor.ConversationalGovernor.AgentAction

/**
 * 첫 문자열과 [AgentAction.KakaoWork] 의 대상을 [ConversationalGovernor.sendKakaoWork] 에 넘긴다.
 * 두 번째 문자열은 쓰지 않는다.
 */
internal class KakaoWorkReplier(
    private val governor: ConversationalGovernor,
    private val action: AgentAction,
) {
    fun sendKakaoWork(text: String, extra: String): String {
        // Throws ClassCastException when the action is not KakaoWork, before anything is sent.
        val context = action as AgentAction.KakaoWork
        return governor.sendKakaoWork(text, context.target)
    }
}
