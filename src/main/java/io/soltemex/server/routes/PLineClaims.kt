package io.soltemex.server.routes

/**
 * P-Line JWT Claims
 */
data class PLineClaims(
    val userId: Long,
    val projectId: Long? = null,
    val sessionId: String? = null  // 기존 soltemex 세션 ID (세션 LLM을 재활용할 때 사용)
)
