/*
 * Posts one delayed progress note for a RESPOND attempt: after two seconds the governor builds
 * content from the elapsed time, then the note is posted to the session as an LLM_THINKING event,
 * prefixed by the label.
 */
package io.soltemex.governor

import kotlinx.coroutines.delay

/**
 * 2초 뒤, 시작 시각부터의 경과 시간을 담은 "RESPOND" 진행 안내를
 * [BuildEventType.LLM_THINKING] 이벤트로 1회 보낸다.
 */
internal class ProgressJob(
    private val governor: ConversationalGovernor,
    private val startedAt: Long,
    private val attempt: Int,
    private val target: String,
    private val callerId: String,
    private val session: ConversationSession2,
    private val label: String,
) {
    suspend fun runProgressJob() {
        // If the coroutine is cancelled during this wait, nothing is posted.
        delay(2000L)

        // Elapsed time is counted from startedAt and includes the wait; if startedAt was 1000 ms
        // before this job began, elapsedMs is about 3000.
        val elapsedMs = System.currentTimeMillis() - startedAt
        val message = governor.buildProgressContent(
            "RESPOND",
            attempt,
            elapsedMs,
            target,
            callerId,
            session,
        )
        governor.postMessage(
            session,
            BuildEventType.LLM_THINKING,
            "$label: $message",
        )
    }
}
