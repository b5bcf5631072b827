package io.soltemex.governor

/**
 * Timed pulse during TOOL_USE.
 * Waits for each pulse's delay, then reports its message with the elapsed seconds.
 */
suspend fun toolUsePulse(
    pulses: List<Pair<Long, String>>,
    startedAt: Long,
    session: ChatSession?,
) {
    for ((delayMs, baseMsg) in pulses) {
        // Delays run one after another, so each is counted from the previous pulse, not from
        // startedAt.
        kotlinx.coroutines.delay(delayMs)
        // Integer division truncates; for example, 2999 ms reports 2 seconds.
        val elapsedSec = (System.currentTimeMillis() - startedAt) / 1000
        session?.context?.progressListener?.onProgress(
            ProgressEvent2(BuildEventType.LLM_THINKING, "$baseMsg (${elapsedSec}초)")
        )
    }
}
