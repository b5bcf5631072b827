package io.soltemex.server.session

/**
 * 세션 레코드 (SessionInfo와 같은 필드 구성)
 */
data class SessionRecord2(
    val sessionId: String,
    val userId: String,
    val createdAt: String,   // ISO 8601
    val lastActiveAt: String = createdAt,
    val title: String? = null,
    val role: String = "OPERATOR",
    val projectId: Long? = null,
    val lastViewedAt: String? = null,
    val color: String? = null
) {
    // 문자열 표현은 SessionInfo 형식을 따른다
    override fun toString(): String =
        "SessionInfo(sessionId=$sessionId, userId=$userId, createdAt=$createdAt, lastActiveAt=$lastActiveAt, " +
            "title=$title, role=$role, projectId=$projectId, lastViewedAt=$lastViewedAt, color=$color)"
}
