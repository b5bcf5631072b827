package io.soltemex.platform.store

/**
 * 세션 레코드
 */
data class SessionRecord(
    val sessionId: String,
    val userId: String,
    val projectId: Long?,
    val title: String?,
    val role: String,
    val createdAt: Long,
    val lastActiveAt: Long,
    val workflowState: String? = null,
    /** AIA 상위 상태 */
    val aiaState: String? = null,
    /** 마지막 조회 시각 */
    val lastViewedAt: Long? = null,
    /** 세션 색상 */
    val color: String? = null
)

/** The B-side name of [SessionRecord] (DbSessionStore, SessionManager2). */
typealias SessionRecord2 = SessionRecord
