/*
 * Delegates every member to base except call. call rethrows an LlmProviderException once
 * maxAttempts tries are spent or the category is not retryable, and otherwise waits and tries
 * again. With defaults the waits are 1 s and then 2 s before the third and last try; other
 * exceptions propagate at once.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.isRetryable
import kotlinx.coroutines.delay

/**
 * RetryingLlmProvider — retries [call] on retryable provider errors (time-outs, outside-service
 * and I/O errors), waiting [backoffMs] × attempt between tries.
 */
class RetryingLlmProvider(
    val base: LlmProvider,
    private val maxAttempts: Int = 3,
    private val backoffMs: Long = 1_000,
) : LlmProvider by base {

    override suspend fun call(request: LlmRequest): LlmResponse {
        var attempt = 1
        while (true) {
            try {
                return base.call(request)
            } catch (e: LlmProviderException) {
                if (attempt >= maxAttempts || !e.category.isRetryable) throw e
                println("[LLM-RETRY] attempt $attempt failed (${e.code}) — retrying")
                delay(backoffMs * attempt)
                attempt++
            }
        }
    }
}
