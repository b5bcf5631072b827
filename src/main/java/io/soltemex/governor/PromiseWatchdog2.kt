package io.soltemex.governor

import io.soltemex.util.RecentFileScanner
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * PromiseWatchdog2 — 약속/대기 감지 + 백그라운드 워치독.
 *
 * 동작:
 *   1) [looksLikePromiseAsync] 로 응답이 약속 패턴인지 LLM 으로 분류
 *   2) [register] 시 백그라운드 코루틴을 spawn
 *   3) 30s / 60s / 120s / 240s 간격으로 [RecentFileScanner] 폴링
 *   4) 새 파일 감지 시 → [Notifier] 로 "완료" 알림
 *   5) 5분 내 감지 안되면 → "미완료" 사용자 알림
 */
class PromiseWatchdog2(
    private val notifier: Notifier,
    private val maxConcurrent: Int = 5,
    private val classifier: io.soltemex.execution.impl.LlmProvider? = null,
    private val model: String? = null
) {
    /** 감지 결과를 사용자에게 알리는 인터페이스. */
    fun interface Notifier {
        fun send(userId: String, sessionId: String, title: String, message: String)
    }

    /**
     * SupervisorJob keeps one failing watcher from cancelling the others; the scope lives until
     * shutdown.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val jobs = ConcurrentHashMap<String, Job>()
    private val startTimes = ConcurrentHashMap<String, Long>()

    companion object {
        @Deprecated("Use instance method looksLikePromiseAsync (LLM 의미론 분류)",
            ReplaceWith("looksLikePromiseAsync(message)"))
        // Always false; classification needs the classifier instance.
        fun looksLikePromise(message: String): Boolean = false
    }

    /**
     * LLM 기반 약속/대기 의도 분류.
     *
     * - 1500자 초과 또는 공백뿐인 응답은 즉시 false.
     * - primary signal: LLM 의 의미론적 판단 ("사용자에게 작업 약속하는 응답이냐?")
     *
     * [classifier] 를 사용하고, [model] 미설정 시 provider 의 기본 모델을 쓴다.
     * [classifier] 미설정 또는 분류 실패 시 false 반환 (보수적 처리).
     */
    suspend fun looksLikePromiseAsync(message: String): Boolean {
        // Longer replies are skipped outright; the prompt embeds only the first 500 characters.
        if (message.length > 1500) return false
        if (message.isBlank()) return false

        // Stage 2: LLM 의미 분류 — instance 의 classifier 사용
        val provider = classifier
        if (provider == null) {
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
            val request = io.soltemex.execution.impl.LlmRequest(
                action = io.soltemex.execution.LlmAction.COMPLETE,
                prompt = prompt,
                model = model ?: provider.defaultModel,
                maxTokens = 4
            )
            val response = provider.call(request)
            // Only the first character of the trimmed, uppercased reply counts, so "y" or "Yes"
            // gives true and an empty reply gives false.
            response.content.trim().uppercase().firstOrNull()?.toString() == "Y"
        } catch (e: Exception) {
            println("[WATCHDOG] LLM classify failed: ${e.message} — defaulting to false")
            false
        }
    }

    /**
     * 약속 감지 직후 호출. 백그라운드 코루틴을 spawn 하고 즉시 return.
     * 이미 감시 중인 세션이거나 활성 수가 한도(maxConcurrent * 2) 이상이면 skip.
     */
    fun register(sessionId: String, userId: String, startTime: Long, promise: String) {
        if (jobs.containsKey(sessionId)) {
            println("[WATCHDOG] skip — already active for session=${sessionId.take(8)}")
            return
        }
        val active = jobs.size
        // The cap is twice maxConcurrent, so 10 with the default of 5.
        if (active >= maxConcurrent * 2) {
            println("[WATCHDOG] skip — global active count $active exceeds cap")
            return
        }
        val job = scope.launch {
            try {
                watchSession(sessionId, userId, startTime, promise)
            } catch (e: CancellationException) {
                println("[WATCHDOG] cancelled for session=${sessionId.take(8)}")
                throw e
            } catch (e: Exception) {
                println("[WATCHDOG] error for session=${sessionId.take(8)}: ${e.message}")
            } finally {
                // Runs on detection, timeout, error and cancel alike, freeing the slot so the
                // session can register again.
                jobs.remove(sessionId)
                startTimes.remove(sessionId)
            }
        }
        jobs[sessionId] = job
        startTimes[sessionId] = startTime
        println("[WATCHDOG] registered for session=${sessionId.take(8)} user=$userId, promise='${promise.take(60)}'")
    }

    /**
     * 새 턴이 시작되면 이 세션의 워치독을 cancel.
     */
    fun cancelSession(sessionId: String) {
        // Returns quietly when no watcher exists; the entry is removed before cancel so the
        // session reads as inactive at once.
        val job = jobs.remove(sessionId) ?: return
        startTimes.remove(sessionId)
        job.cancel()
        println("[WATCHDOG] cancelled (new turn started) — session=${sessionId.take(8)}")
    }

    /** 모든 워치독 중단 */
    fun shutdown() {
        scope.cancel()
        // Finally blocks remove entries as the cancelled jobs unwind, so this count may already be
        // lower.
        println("[WATCHDOG] stopped (${jobs.size} active jobs cancelled)")
    }

    private suspend fun watchSession(sessionId: String, userId: String, startTime: Long, promise: String) {
        // Delays add up, so polls run 30s, 90s, 210s and 450s after register, and the timeout
        // notice follows the fourth poll.
        val intervals = longArrayOf(30_000, 60_000, 120_000, 240_000)  // 30s/60s/120s/240s
        for ((idx, delayMs) in intervals.withIndex()) {
            delay(delayMs)
            val newFiles = RecentFileScanner.findNewSince(startTimeMillis = startTime, max = 10)
            if (newFiles.isNotEmpty()) {
                // At most 10 files come back and only 8 are named, but the count shows every file
                // found.
                val summary = newFiles.take(8).joinToString(", ") { "${it.name}(${it.displaySize()})" }
                val msg = "약속하신 작업이 실제로 완료된 것을 감지했습니다. 새 파일 ${newFiles.size}개: $summary"
                println("[WATCHDOG] DETECTED for session=${sessionId.take(8)}: ${newFiles.size} new files")
                notifier.send(
                    userId = userId,
                    sessionId = sessionId,
                    title = "작업 완료 (자동 감지)",
                    message = msg.take(400)
                )
                return  // success — exit watcher
            }
            println("[WATCHDOG] poll #${idx + 1} for session=${sessionId.take(8)}: no new files")
        }
        // 5분 내 감지 안됨 → 미완료 알림
        notifier.send(
            userId = userId,
            sessionId = sessionId,
            title = "작업 미완료 (timeout)",
            message = "5분 내 약속한 작업의 흔적을 찾지 못했습니다. soltemex 가 '${promise.take(80)}' 라고 응답했으나 실제 작업은 진행되지 않았을 수 있습니다."
        )
        println("[WATCHDOG] timeout for session=${sessionId.take(8)} — no new files in 5min")
    }
}
