package io.soltemex.runner

import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.isRetryable
import kotlinx.serialization.Serializable

/**
 * RetryPolicy - 재시도 정책
 *
 * Executor 실패 시 재시도 정책.
 *
 * 설계 원칙:
 * - 호출자는 "재시도 할까?"를 묻고, 정책이 "재시도 한다/안 한다"를 답한다.
 * - 타임아웃 계산, 분기/합성, 플러그인화는 하지 않는다.
 */
@Serializable
data class RetryPolicy(
    val enabled: Boolean = true,
    val maxAttempts: Int = 3,
    val intervalMs: Long = 1000
) {
    /**
     * 재시도 가능 여부를 판단한다.
     *
     * @param category 에러 카테고리
     * @param attemptNumber 현재 시도 횟수
     * @return true면 재시도 가능
     */
    fun shouldRetry(category: ErrorCategory, attemptNumber: Int): Boolean {
        // A disabled policy refuses before the attempt count or category is checked.
        if (!enabled) return false
        // maxAttempts includes the first try. With 3, attempts 1 and 2 may retry and attempt 3
        // stops, so a value of 1 or less never retries.
        if (attemptNumber >= maxAttempts) return false
        return category.isRetryable
    }

    companion object {
        /** 기본 정책: 최대 3회 시도, 1초 간격 */
        val DEFAULT = RetryPolicy()

        /** 재시도 없음 */
        val DISABLED = RetryPolicy(enabled = false)

        /** 한 번만 시도 (재시도 없음, 활성화 상태) */
        val SINGLE_ATTEMPT = RetryPolicy(maxAttempts = 1)

        /** 공격적 재시도: 최대 5회 시도, 500ms 간격 */
        val AGGRESSIVE = RetryPolicy(maxAttempts = 5, intervalMs = 500)

        /** 보수적 재시도: 최대 2회 시도, 2초 간격 */
        val CONSERVATIVE = RetryPolicy(maxAttempts = 2, intervalMs = 2000)
    }
}
