package io.soltemex.server.session

/**
 * Session Service Types
 */

/**
 * 세션 정보
 */
data class SessionInfo(
    val sessionId: String,
    val userId: String,
    val createdAt: String,   // ISO 8601
    val lastActiveAt: String = createdAt,
    val title: String? = null,
    val role: String = "OPERATOR",
    val projectId: Long? = null,
    val lastViewedAt: String? = null,  // ISO 8601 - 마지막 클라이언트 조회 시각
    val color: String? = null  // 세션 색상 태그 (null=기본)
)
