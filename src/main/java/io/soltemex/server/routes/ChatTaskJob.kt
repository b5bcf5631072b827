/*
 * Resumes a session by sending "/continue" to the governor again and again while it asks to keep
 * executing, up to maxRounds extra calls, all under that session's lock. Progress goes to the
 * listener, and only messages added to the session during the run are written back to the store.
 */
package io.soltemex.server.routes

import io.soltemex.execution.impl.LlmProvider
import io.soltemex.governor.ContinuationAction
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.server.background.ProgressListener
import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.registry.ServiceRegistry

// Runs the /continue resume loop for a session under its session lock.
class ChatTaskJob(
    private val sessionId: String,
    private val request: ChatRequest,
    private val governor: ConversationalGovernor,
    private val apiKey: String,
    private val baseUrl: String,
    private val provider: LlmProvider,
    private val maxRounds: Int,
) {

    suspend fun runSuspend(listener: ProgressListener): String =
        ChatResumeJobs.withSessionLock(sessionId) {
            val ko = request.locale?.startsWith("ko") == true
            listener.update(5, if (ko) "작업 시작..." else "Starting task...")

            // 메시지 증가분만 저장 (잠금 아래 수행)
            val session = ServiceRegistry.sessionStore().findSession(sessionId)
            // Counted before the first governor call so that messages added later can be sliced
            // off; a missing session gives 0 and skips saving.
            val baseCount = session?.messages?.size ?: 0

            var result = governor.handleMessage(sessionId, "/continue", emptyList(), apiKey, baseUrl, provider)
            var round = 0
            while (result.action == ContinuationAction.CONTINUE_EXECUTION && round < maxRounds) {
                // Integer math; with maxRounds 4, rounds 0 to 3 report 10, 30, 50 and 70. With
                // maxRounds 0 the loop never runs, so there is no division by zero.
                listener.update(10 + (80 * round / maxRounds), result.message.take(100))
                result = governor.handleMessage(sessionId, "/continue", emptyList(), apiKey, baseUrl, provider)
                round++
            }

            // 진행 중 추가된 메시지만 영속화
            if (session != null && session.messages.size > baseCount) {
                // The slice runs from baseCount to the end, and toList copies it out of the live
                // message list.
                val delta = session.messages.subList(baseCount, session.messages.size)
                ServiceRegistry.sessionStore().setMessages(sessionId, delta.toList())
            }
            // Returns the last governor message, even if it still asked to continue when the
            // rounds ran out.
            result.message
        }
}
