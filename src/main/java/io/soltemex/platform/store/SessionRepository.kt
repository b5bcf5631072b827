package io.soltemex.platform.store

/**
 * Repository for session storage operations.
 * Manages persistent storage of Session and Message data.
 */
interface SessionRepository {

    /**
     * Save a new session.
     */
    fun saveSession(session: SessionRecord)

    /**
     * User IDs are strings here and in SessionRecord but Long in PlatformRepository, so callers
     * convert between the two forms.
     */
    fun bindSessionToUser(sessionId: String, userId: String)

    /**
     * Update session last activity timestamp.
     */
    fun touchSession(sessionId: String, lastActiveAt: Long)

    /**
     * Update session's last viewed timestamp.
     */
    fun setSessionLastViewedAt(sessionId: String, lastViewedAt: Long)

    /**
     * Delete a session.
     */
    fun deleteSession(sessionId: String)

    /**
     * List all sessions (across all users).
     */
    fun listSessions(): List<SessionRecord>

    /**
     * Find a session by its ID. Returns null if not found.
     */
    fun findSessionById(sessionId: String): SessionRecord? {
        // The default loads every session across all users and scans them, so cost grows with the
        // total session count; if IDs repeat, the first match wins. Implementations can override
        // this with a direct lookup.
        return listSessions().find { it.sessionId == sessionId }
    }

    /**
     * List sessions owned by a specific user.
     */
    fun listSessionsByUser(userId: String): List<SessionRecord>

    /**
     * Save messages for a session (replaces all existing messages).
     */
    fun saveSessionMessages(sessionId: String, messages: List<MessageRecord2>)

    /**
     * Load messages for a session.
     */
    fun loadSessionMessages(sessionId: String): List<MessageRecord2>

    /**
     * Set session title.
     */
    fun setSessionTitle(sessionId: String, title: String?)

    /**
     * Set session AIA pipeline state (null to clear).
     */
    fun setSessionAiaState(sessionId: String, aiaState: String?)

    /**
     * Set session color (null to clear).
     */
    fun setSessionColor(sessionId: String, color: String?)

    /**
     * Set session's last active timestamp.
     */
    fun setSessionLastActiveAt(sessionId: String, lastActiveAt: Long) {}

    /**
     * Get session created_at timestamp.
     */
    fun getSessionCreatedAt(sessionId: String): Long = 0L

}
