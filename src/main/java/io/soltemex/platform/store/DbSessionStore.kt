/*
 * Persists chat sessions, their messages and a per-session credits row in SQL tables through a
 * DbConnectionProvider. The constructor creates or migrates the schema before any other method can
 * run, so building an instance already touches the database. Every public method borrows its own
 * connection with getConnection(null) and hands it back in a finally block, so no connection or
 * transaction is shared between calls. Session rows become SessionRecord2 objects in readSession,
 * which tolerates columns missing from the result set. Messages are appended in batches and read
 * back ordered by timestamp.
 */
package io.soltemex.platform.store

import io.soltemex.execution.impl.DbConnectionProvider

/**
 * Session Repository — DB 기반 세션/메시지 저장
 */
class DbSessionStore(
    private val connectionProvider: DbConnectionProvider
) : SessionRepository {

    /**
     * Runs schema setup at construction; a failure in any CREATE TABLE statement propagates out of
     * the constructor, while failures of the index and ALTER steps are swallowed.
     */
    init {
        createSchema()
    }

    private fun createSchema() {
        val conn = connectionProvider.getConnection(null)
        try {
            // One Statement is reused for every DDL step and is closed by use before the finally
            // releases the connection.
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """CREATE TABLE IF NOT EXISTS sessions (
                        session_id VARCHAR(100) PRIMARY KEY,
                        user_id VARCHAR(200) NOT NULL,
                        project_id BIGINT NULL,
                        title VARCHAR(500) NULL,
                        role VARCHAR(50) DEFAULT 'user',
                        created_at BIGINT NOT NULL,
                        last_active_at BIGINT NOT NULL
                    )"""
                )

                // session_messages rows reference sessions with ON DELETE CASCADE, so deleting a
                // session row also removes its messages where the database enforces foreign keys.
                stmt.execute(
                    """CREATE TABLE IF NOT EXISTS session_messages (
                        id BIGINT AUTO_INCREMENT PRIMARY KEY,
                        session_id VARCHAR(100) NOT NULL,
                        role VARCHAR(20) NOT NULL,
                        content TEXT NOT NULL,
                        timestamp BIGINT NOT NULL,
                        FOREIGN KEY (session_id) REFERENCES sessions(session_id) ON DELETE CASCADE
                    )"""
                )

                try {
                    // The index has no IF NOT EXISTS, so on every start after the first this
                    // throws and the catch treats it as already present; any other failure is
                    // swallowed the same way.
                    stmt.execute("CREATE INDEX idx_sm_session ON session_messages(session_id, timestamp)")
                } catch (_: Exception) {
                    // 이미 존재
                }

                // 컬럼 추가 마이그레이션 (기존 DB 호환)
                try { stmt.execute("ALTER TABLE sessions ADD COLUMN workflow_state TEXT NULL") } catch (_: Exception) { /* 이미 존재 */ }
                // Each ADD COLUMN runs in its own try, so a column that already exists does not
                // stop the later ones from being added.
                try { stmt.execute("ALTER TABLE sessions ADD COLUMN last_viewed_at BIGINT NULL") } catch (_: Exception) { /* 이미 존재 */ }
                try { stmt.execute("ALTER TABLE sessions ADD COLUMN color VARCHAR(30) NULL") } catch (_: Exception) { /* 이미 존재 */ }
                try { stmt.execute("ALTER TABLE sessions ADD COLUMN aia_state MEDIUMTEXT NULL") } catch (_: Exception) { /* 이미 존재 */ }
                try { stmt.execute("ALTER TABLE session_messages ADD COLUMN metadata TEXT NULL") } catch (_: Exception) { /* 이미 존재 */ }

                // session_credits has no foreign key to sessions, which is why deleteSession
                // removes its row with a separate DELETE.
                stmt.execute(
                    """CREATE TABLE IF NOT EXISTS session_credits (
                        session_id VARCHAR(100) PRIMARY KEY,
                        credits BIGINT NOT NULL DEFAULT 0
                    )"""
                )
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ========== Sessions CRUD ==========

    override fun saveSession(session: SessionRecord2) {
        // An existing row is updated in place, so this session's stored messages are kept.
        val conn = connectionProvider.getConnection(null)
        try {
            // 존재하면 UPDATE, 없으면 INSERT
            val exists = conn.prepareStatement("SELECT 1 FROM sessions WHERE session_id = ?").use { check ->
                check.setString(1, session.sessionId)
                // it.next() is true when at least one row matches, and that choice selects UPDATE
                // over INSERT.
                check.executeQuery().use { it.next() }
            }
            // session_id is bound last so the UPDATE and the INSERT share one parameter order.
            val stmt = conn.prepareStatement(
                if (exists) """UPDATE sessions SET user_id = ?, project_id = ?, title = ?, role = ?, created_at = ?, last_active_at = ?, workflow_state = ?, last_viewed_at = ?, color = ?, aia_state = ?
                   WHERE session_id = ?"""
                else """INSERT INTO sessions (user_id, project_id, title, role, created_at, last_active_at, workflow_state, last_viewed_at, color, aia_state, session_id)
                   VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"""
            )
            stmt.setString(1, session.userId)
            // Nullable fields are written with setNull and a matching SQL type. Example: a new
            // session with projectId = null and color = "blue" binds parameter 2 as NULL BIGINT,
            // parameter 9 as 'blue', and parameter 11 as session_id, the INSERT's last column.
            if (session.projectId != null) stmt.setLong(2, session.projectId) else stmt.setNull(2, java.sql.Types.BIGINT)
            stmt.setString(3, session.title)
            stmt.setString(4, session.role)
            stmt.setLong(5, session.createdAt)
            stmt.setLong(6, session.lastActiveAt)
            if (session.workflowState != null) stmt.setString(7, session.workflowState) else stmt.setNull(7, java.sql.Types.VARCHAR)
            if (session.lastViewedAt != null) stmt.setLong(8, session.lastViewedAt) else stmt.setNull(8, java.sql.Types.BIGINT)
            if (session.color != null) stmt.setString(9, session.color) else stmt.setNull(9, java.sql.Types.VARCHAR)
            if (session.aiaState != null) stmt.setString(10, session.aiaState) else stmt.setNull(10, java.sql.Types.VARCHAR)
            stmt.setString(11, session.sessionId)
            stmt.executeUpdate()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Reassigns ownership by overwriting user_id, so afterwards listSessionsByUser returns the
     * session only under the new userId. An unknown sessionId updates zero rows and raises no
     * error, because the update count is ignored.
     */
    override fun bindSessionToUser(sessionId: String, userId: String) {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "UPDATE sessions SET user_id = ? WHERE session_id = ?"
            )
            stmt.setString(1, userId)
            stmt.setString(2, sessionId)
            stmt.executeUpdate()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Runs the same UPDATE as setSessionLastActiveAt; nothing else in the row changes.
     */
    override fun touchSession(sessionId: String, lastActiveAt: Long) {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "UPDATE sessions SET last_active_at = ? WHERE session_id = ?"
            )
            stmt.setLong(1, lastActiveAt)
            stmt.setString(2, sessionId)
            stmt.executeUpdate()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Only last_viewed_at changes, and because this setter takes a non-null Long it cannot clear
     * the column.
     */
    override fun setSessionLastViewedAt(sessionId: String, lastViewedAt: Long) {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "UPDATE sessions SET last_viewed_at = ? WHERE session_id = ?"
            )
            stmt.setLong(1, lastViewedAt)
            stmt.setString(2, sessionId)
            stmt.executeUpdate()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Removes the session row first, then its credits row; messages are not deleted here and rely
     * on the foreign key's ON DELETE CASCADE. The two DELETEs run as separate statements on one
     * connection, and this method opens no transaction.
     */
    override fun deleteSession(sessionId: String) {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement("DELETE FROM sessions WHERE session_id = ?")
            stmt.setString(1, sessionId)
            stmt.executeUpdate()
            stmt.close()
            conn.prepareStatement("DELETE FROM session_credits WHERE session_id = ?").use { creditsStmt ->
                creditsStmt.setString(1, sessionId)
                creditsStmt.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Returns all sessions, most recently active first. The SELECT omits workflow_state and
     * aia_state, so the catch blocks in readSession fill those two fields with null for every
     * record in this list.
     */
    override fun listSessions(): List<SessionRecord2> {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "SELECT session_id, user_id, project_id, title, role, created_at, last_active_at, last_viewed_at, color FROM sessions ORDER BY last_active_at DESC"
            )
            val rs = stmt.executeQuery()
            val result = mutableListOf<SessionRecord2>()
            while (rs.next()) {
                result.add(readSession(rs))
            }
            stmt.close()
            return result
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Uses SELECT * so every extension column is read. Returning from inside the nested use blocks
     * closes the ResultSet and statement before the finally releases the connection; null means no
     * row matched.
     */
    override fun findSessionById(sessionId: String): SessionRecord2? {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("SELECT * FROM sessions WHERE session_id = ?").use { stmt ->
                stmt.setString(1, sessionId)
                stmt.executeQuery().use { rs ->
                    return if (rs.next()) readSession(rs) else null
                }
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Same ordering as listSessions, but SELECT * means workflowState and aiaState are filled from
     * the row.
     */
    override fun listSessionsByUser(userId: String): List<SessionRecord2> {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "SELECT * FROM sessions WHERE user_id = ? ORDER BY last_active_at DESC"
            )
            stmt.setString(1, userId)
            val rs = stmt.executeQuery()
            val result = mutableListOf<SessionRecord2>()
            while (rs.next()) {
                result.add(readSession(rs))
            }
            stmt.close()
            return result
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ========== Session Messages ==========

    override fun saveSessionMessages(sessionId: String, messages: List<MessageRecord2>) {
        // An empty list returns before a connection is borrowed, so nothing is executed.
        if (messages.isEmpty()) return

        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "INSERT INTO session_messages (session_id, role, content, timestamp, metadata) VALUES (?, ?, ?, ?, ?)"
            )
            // Each message is appended as a new row, and the call never checks for rows already
            // stored, so saving the same list twice stores every message twice.
            for (msg in messages) {
                stmt.setString(1, sessionId)
                stmt.setString(2, msg.role)
                stmt.setString(3, msg.content)
                stmt.setLong(4, msg.timestamp)
                if (msg.metadata != null) stmt.setString(5, msg.metadata)
                else stmt.setNull(5, java.sql.Types.VARCHAR)
                stmt.addBatch()
            }
            // All rows are sent in one executeBatch after the loop; for example, three messages
            // give three batched INSERTs that share this sessionId.
            stmt.executeBatch()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Returns the messages oldest first; an unknown sessionId yields an empty list.
     */
    override fun loadSessionMessages(sessionId: String): List<MessageRecord2> {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "SELECT role, content, timestamp, metadata FROM session_messages WHERE session_id = ? ORDER BY timestamp ASC"
            )
            stmt.setString(1, sessionId)
            val rs = stmt.executeQuery()
            val result = mutableListOf<MessageRecord2>()
            while (rs.next()) {
                result.add(
                    MessageRecord2(
                        role = rs.getString("role"),
                        content = rs.getString("content"),
                        timestamp = rs.getLong("timestamp"),
                        metadata = rs.getString("metadata")
                    )
                )
            }
            stmt.close()
            return result
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ========== Session Extension (title, aia state, last active, created at, color) ==========

    override fun setSessionTitle(sessionId: String, title: String?) {
        val conn = connectionProvider.getConnection(null)
        try {
            // A null value clears the column.
            val stmt = conn.prepareStatement(
                "UPDATE sessions SET title = ? WHERE session_id = ?"
            )
            if (title != null) stmt.setString(1, title)
            else stmt.setNull(1, java.sql.Types.VARCHAR)
            stmt.setString(2, sessionId)
            stmt.executeUpdate()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Same pattern as setSessionTitle: a null aiaState writes SQL NULL.
     */
    override fun setSessionAiaState(sessionId: String, aiaState: String?) {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "UPDATE sessions SET aia_state = ? WHERE session_id = ?"
            )
            if (aiaState != null) stmt.setString(1, aiaState)
            else stmt.setNull(1, java.sql.Types.VARCHAR)
            stmt.setString(2, sessionId)
            stmt.executeUpdate()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun setSessionLastActiveAt(sessionId: String, lastActiveAt: Long) {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement(
                "UPDATE sessions SET last_active_at = ? WHERE session_id = ?"
            ).use { stmt ->
                stmt.setLong(1, lastActiveAt)
                stmt.setString(2, sessionId)
                stmt.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Returns the session's created_at, or 0 when the session does not exist.
     */
    override fun getSessionCreatedAt(sessionId: String): Long {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement(
                "SELECT created_at FROM sessions WHERE session_id = ?"
            ).use { stmt ->
                stmt.setString(1, sessionId)
                stmt.executeQuery().use { rs ->
                    return if (rs.next()) rs.getLong(1) else 0L
                }
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * A null color writes SQL NULL, which readSession later returns as null.
     */
    override fun setSessionColor(sessionId: String, color: String?) {
        val conn = connectionProvider.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "UPDATE sessions SET color = ? WHERE session_id = ?"
            )
            if (color != null) stmt.setString(1, color)
            else stmt.setNull(1, java.sql.Types.VARCHAR)
            stmt.setString(2, sessionId)
            stmt.executeUpdate()
            stmt.close()
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    // ========== Helper ==========

    private fun readSession(rs: java.sql.ResultSet): SessionRecord2 {
        // getLong returns 0 for SQL NULL, so wasNull must be checked right after it and before any
        // other column is read; that way a NULL project_id becomes null rather than 0.
        val projectId = rs.getLong("project_id")
        val projectIdNull = rs.wasNull()
        // 확장 필드 — 기존 DB 호환을 위해 try-catch (컬럼 미존재 시 null 반환)
        val workflowState = try { rs.getString("workflow_state") } catch (_: Exception) { null }
        // Uses the same wasNull pattern for last_viewed_at; a column absent from the result set
        // also yields null through the catch.
        val lastViewedAt = try { val v = rs.getLong("last_viewed_at"); if (rs.wasNull()) null else v } catch (_: Exception) { null }
        val color = try { rs.getString("color") } catch (_: Exception) { null }
        val aiaState = try { rs.getString("aia_state") } catch (_: Exception) { null }

        // A NULL role maps to "user", matching the column default; createdAt and lastActiveAt come
        // from NOT NULL columns and are read as plain longs.
        return SessionRecord2(
            sessionId = rs.getString("session_id"),
            userId = rs.getString("user_id"),
            projectId = if (projectIdNull) null else projectId,
            title = rs.getString("title"),
            role = rs.getString("role") ?: "user",
            createdAt = rs.getLong("created_at"),
            lastActiveAt = rs.getLong("last_active_at"),
            workflowState = workflowState,
            aiaState = aiaState,
            lastViewedAt = lastViewedAt,
            color = color
        )
    }
}
