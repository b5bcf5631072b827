package io.soltemex.server.routes

// ==========================================================================
// 상태 / 결과 타입
// ==========================================================================

/** 대기 중인 핸드오프 한 건 (code, state, 기록 시각 ms). */
internal data class PendingHandoff(
    val code: String,
    val state: String,
    val atMs: Long,
)
