/*
 * Keeps process-wide running totals of LLM calls: call count, input, output and cache tokens, cost
 * and duration. It holds one global total and separate totals per session ID and per caller
 * string. Each record call adds the same figures to the global entry, to the caller's entry and,
 * when a session ID is given, to that session's entry. Counters are atomics, so each field is
 * updated atomically on its own, but an entry's fields are not updated together.
 */
package io.soltemex.execution.impl

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * LlmUsageTracker — LLM 호출 추적기
 */
object LlmUsageTracker {

    data class UsageEntry(
        val callCount: AtomicInteger = AtomicInteger(0),
        val inputTokens: AtomicLong = AtomicLong(0),
        val outputTokens: AtomicLong = AtomicLong(0),
        val cacheTokens: AtomicLong = AtomicLong(0),
        val costUsd: AtomicLong = AtomicLong(0),
        val totalDurationMs: AtomicLong = AtomicLong(0)
    ) {
        fun record(input: Int, output: Int, cache: Int, cost: Double, durationMs: Long) {
            callCount.incrementAndGet()
            inputTokens.addAndGet(input.toLong())
            outputTokens.addAndGet(output.toLong())
            cacheTokens.addAndGet(cache.toLong())
            // Cost is kept as whole millionths of a dollar, and toLong truncates. For example,
            // 0.0123 adds 12300.
            costUsd.addAndGet((cost * 1_000_000).toLong())
            totalDurationMs.addAndGet(durationMs)
        }

        /**
         * Turns stored millionths back into dollars, so 12300 becomes 0.0123.
         */
        fun costDollars(): Double = costUsd.get() / 1_000_000.0

        fun summary(): String =
            "calls=${callCount.get()} in=${inputTokens.get()} out=${outputTokens.get()} " +
                "cache=${cacheTokens.get()} cost=$${String.format("%.4f", costDollars())} " +
                "dur=${totalDurationMs.get()}ms"
    }

    // 전체 누적
    val global = UsageEntry()

    // sessionId별 누적
    private val bySession = ConcurrentHashMap<String, UsageEntry>()

    // caller별 누적
    private val byCaller = ConcurrentHashMap<String, UsageEntry>()

    /**
     * LLM 호출 기록
     *
     * @param sessionId 세션 ID (null이면 세션별 기록 생략)
     * @param caller 호출 주체
     */
    fun record(
        sessionId: String? = null,
        caller: String = "unknown",
        input: Int = 0,
        output: Int = 0,
        cache: Int = 0,
        cost: Double = 0.0,
        durationMs: Long = 0
    ) {
        global.record(input, output, cache, cost, durationMs)

        if (sessionId != null) {
            // The session's entry is created on its first call, so later calls for that ID add to
            // the same totals.
            bySession.getOrPut(sessionId) { UsageEntry() }
                .record(input, output, cache, cost, durationMs)
        }

        byCaller.getOrPut(caller) { UsageEntry() }
            .record(input, output, cache, cost, durationMs)
    }

    /**
     * 세션별 비용 조회
     */
    fun getSessionUsage(sessionId: String): UsageEntry? = bySession[sessionId]

    /**
     * caller별 비용 조회
     */
    fun getCallerBreakdown(): Map<String, UsageEntry> = byCaller.toMap()

    /**
     * 전체 요약 출력
     */
    fun printSummary() {
        println("═══ LLM Usage Summary ═══")
        println("  Global: ${global.summary()}")
        println("  By caller:")
        // Callers are listed with the most calls first.
        byCaller.entries.sortedByDescending { it.value.callCount.get() }.forEach { (caller, entry) ->
            println("    $caller: ${entry.summary()}")
        }
        if (bySession.isNotEmpty()) {
            println("  By session (top 5):")
            // Only the five costliest sessions are printed, each ID cut to its first 8 characters.
            bySession.entries.sortedByDescending { it.value.costDollars() }.take(5).forEach { (sid, entry) ->
                println("    ${sid.take(8)}: ${entry.summary()}")
            }
        }
        println("═══════════════════════════")
    }

    /**
     * 리셋
     */
    fun reset() {
        // The global entry is zeroed in place because global is a public val that callers may
        // already hold.
        global.callCount.set(0)
        global.inputTokens.set(0)
        global.outputTokens.set(0)
        global.cacheTokens.set(0)
        global.costUsd.set(0)
        global.totalDurationMs.set(0)
        // Clearing drops the map entries. An entry already returned by getSessionUsage keeps its
        // old values and gets no further updates.
        bySession.clear()
        byCaller.clear()
    }
}
