package io.soltemex.platform.store

/**
 * 세션 영속화 인터페이스
 */
interface SessionStore {
    fun saveSession(record: SessionRecord)
    fun updateSessionTitle(sessionId: String, title: String)
    fun touchSession(sessionId: String, lastActiveAt: Long)
    /** 마지막 조회 시각 갱신 */
    fun touchViewed(sessionId: String, lastViewedAt: Long)
    fun deleteSession(sessionId: String)
    /**
     * The default getSessionRecord calls this and returns the first record with a matching
     * sessionId, so each single lookup reads the whole list unless an implementation overrides it.
     */
    fun listSessions(): List<SessionRecord>
    /** 단건 조회 — 기본 구현은 전체 목록에서 검색 */
    fun getSessionRecord(sessionId: String): SessionRecord? =
        listSessions().firstOrNull { it.sessionId == sessionId }
    fun listSessionsByUser(userId: String): List<SessionRecord>
    fun saveMessages(sessionId: String, messages: List<MessageRecord>)
    fun loadMessages(sessionId: String): List<MessageRecord>
    /**
     * A null workflowState is accepted here, matching the nullable field on SessionRecord.
     */
    fun updateWorkflowState(sessionId: String, workflowState: String?)

    /**
     * AIA 상위 상태를 세션 레코드에 저장.
     */
    fun updateAiaState(sessionId: String, aiaState: String?)

    /**
     * 세션 색상 영속화.
     */
    fun updateSessionColor(sessionId: String, color: String?)

    /**
     * 세션별 크레딧 적립. 기본 구현은 아무것도 하지 않는다.
     */
    fun addSessionCredits(sessionId: String, credits: Long) {}

    /**
     * 세션별 누적 크레딧 조회. 기본 구현은 0.
     */
    fun sessionCredits(sessionId: String): Long = 0L
}
