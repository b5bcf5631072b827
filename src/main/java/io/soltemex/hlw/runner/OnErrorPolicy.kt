package io.soltemex.hlw.runner

/**
 * on_error 정책 — 노드 실패 시 재시도 / fallback 동작
 */
data class OnErrorPolicy(
    val retryCount: Int = 0,
    val fallback: OnErrorFallback = OnErrorFallback.FAIL
)
