package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.util.RecentFileScanner
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * PromiseWatchdog — "약속했지만 안 한 작업" 감지.
 *
 * 흐름:
 * 1. soltemex 응답이 "약속 + 대기" 패턴인지 판단
 * 2. 등록된 session 에 대해 RecentFileScanner 로 새 파일 조회
 * 3. 정해진 간격으로 폴링하다 새 파일 발견 → 완료 알림
 * 4. 끝까지 발견 못 했으면 사용자에게 미완료 알림
 */
class PromiseWatchdog(
    private val notify: NotifyHandler,
    private val maxConcurrent: Int = 5,
    private val classifierProvider: LlmProvider? = null,
    private val classifierModel: String? = null
) {
    interface NotifyHandler {
        fun send(userId: String, sessionId: String, title: String, message: String)
    }

    /**
     * SupervisorJob keeps one failing watch from cancelling the other watches sharing this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val active = ConcurrentHashMap<String, Job>()
    private val activeBySessionStart = ConcurrentHashMap<String, Long>()

    companion object {
        /**
         * 호환성 stub (항상 false).
         */
        @Deprecated(
            "Use instance method looksLikePromiseAsync (LLM 의미론 분류)",
            ReplaceWith("looksLikePromiseAsync(message)")
        )
        fun looksLikePromise(message: String): Boolean = false
    }

    /** LLM 기반 의미론적 분류. */
    suspend fun looksLikePromiseAsync(message: String): Boolean {
        // 1) 입력 가드
        if (message.length > 1500) return false
        if (message.isBlank()) return false

        // 2) 분류기 없으면 안전한 기본값 (워치독 비활성)
        val llm = classifierProvider ?: run {
            println("[WATCHDOG] no classifier provider — defaulting to false")
            return false
        }

        return try {
            val prompt = """다음 LLM 응답이 "약속 + 대기 요청" 패턴인지 의미론적으로 판단하라.

기준 (Y):
- 사용자에게 "잠시 기다려라/처리 중/곧 알려드림/지금부터 시작" 같이 미래 작업 약속하는 환각 응답
- 실제 결과 (표/숫자/파일명) 없이 자연어 의도 표명만
- 어떤 언어든 (한국어/영어/일본어/중국어/유럽어 등) 동일 판정

기준 (N):
- 실제 결과 (구체적 데이터/파일/숫자) 가 포함된 작업 완료 보고
- 명확한 답변 (질문에 대한 정보 제공)
- 단순 인사/대화

응답: "${message.take(500)}"

답: Y 또는 N (한 글자만, 다른 말 금지)"""

            // maxTokens = 4 leaves room only for the one-letter answer.
            val req = LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = classifierModel ?: llm.defaultModel,
                maxTokens = 4
            )
            val resp = llm.call(req)
            // Only the first character of the reply counts, so "y" or "Yes" both read as Y; an
            // empty reply gives null and so false.
            val ans = resp.content.trim().uppercase().firstOrNull()?.toString()
            ans == "Y"
        } catch (e: Exception) {
            println("[WATCHDOG] LLM classify failed: ${e.message} — defaulting to false")
            false
        }
    }

    fun watch(sessionId: String, userId: String, sessionStartMs: Long, promiseSnippet: String) {
        // Already active for this session — skip
        if (active.containsKey(sessionId)) {
            println("[WATCHDOG] skip — already active for session=${sessionId.take(8)}")
            return
        }

        // 전체 active 수가 maxConcurrent * 2 이상이면 등록하지 않음
        val activeCount = active.size
        // The cap counts every session of every user; with maxConcurrent = 5, a new watch is refused
        // once 10 are active.
        if (activeCount >= maxConcurrent * 2) {
            println("[WATCHDOG] skip — global active count $activeCount exceeds cap")
            return
        }

        val job = scope.launch {
            try {
                runWatch(sessionId, userId, sessionStartMs, promiseSnippet)
            } finally {
                active.remove(sessionId)
                activeBySessionStart.remove(sessionId)
            }
        }

        active[sessionId] = job
        activeBySessionStart[sessionId] = sessionStartMs
        println("[WATCHDOG] registered for session=${sessionId.take(8)} user=$userId, promise='${promiseSnippet.take(60)}'")
    }

    /** Cancel watchdog for a session (e.g. when a new turn starts). */
    fun cancelForSession(sessionId: String) {
        // remove returns null for an unknown or finished session, making this a no-op there.
        val job = active.remove(sessionId) ?: return
        activeBySessionStart.remove(sessionId)
        job.cancel()
        println("[WATCHDOG] cancelled (new turn started) — session=${sessionId.take(8)}")
    }

    /** Stop all watchdog activity. */
    fun stop() {
        // Cancelling the scope is final; it cannot be restarted.
        scope.cancel()
        println("[WATCHDOG] stopped (${active.size} active jobs cancelled)")
    }

    private suspend fun runWatch(sessionId: String, userId: String, sessionStartMs: Long, promiseSnippet: String) {
        // Delays add up: polls run at 0.5, 1.5, 3.5 and 7.5 minutes after registration, 450
        // seconds in total.
        val intervalsMs = longArrayOf(30_000, 60_000, 120_000, 240_000)  // 30s, 1m, 2m, 4m (총 7.5분)

        for ((idx, intervalMs) in intervalsMs.withIndex()) {
            // delay is cancellable, so cancelForSession during a wait stops the watch before the
            // next scan.
            delay(intervalMs)

            // Any file newer than sessionStartMs counts; the scan returns at most 10, and the
            // message names at most 8.
            val newFiles = RecentFileScanner.findNewSince(sessionStartMs, maxResults = 10)
            if (newFiles.isNotEmpty()) {
                val sample = newFiles.take(8).joinToString(", ") { it.name }
                val msg = "약속하신 작업이 실제로 완료된 것을 감지했습니다. 새 파일 ${newFiles.size}개: $sample"
                println("[WATCHDOG] DETECTED for session=${sessionId.take(8)}: ${newFiles.size} new files")
                notify.send(userId, sessionId, "작업 완료 (자동 감지)", msg.take(400))
                return
            } else {
                println("[WATCHDOG] poll #${idx+1} for session=${sessionId.take(8)}: no new files")
            }
        }

        // 마지막까지 파일 없음 → STALE
        notify.send(userId, sessionId, "작업 미완료 (timeout)",
            "5분 내 약속한 작업의 흔적을 찾지 못했습니다. soltemex 가 '${promiseSnippet.take(80)}' 라고 응답했으나 실제 작업은 진행되지 않았을 수 있습니다.")
        println("[WATCHDOG] timeout for session=${sessionId.take(8)} — no new files in 5min")
    }
}
