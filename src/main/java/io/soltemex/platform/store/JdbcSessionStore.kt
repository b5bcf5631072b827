/*
 * Persists chat sessions, their messages and per-session credit totals through JDBC, and prepares
 * its three tables as soon as an instance is built. Every method borrows a connection from the
 * provider and returns it in a finally block, so no connection is held between calls. Sessions are
 * written by saveSession as a whole record and then changed one column at a time by the update and
 * touch methods. Messages and credits are keyed by session_id; deleting a session removes its
 * messages through the foreign key and its credits by a second statement. All reads turn rows into
 * SessionRecord through mapSession.
 */
package io.soltemex.platform.store

import io.soltemex.execution.impl.DbConnectionProvider

import java.sql.ResultSet

/**
 * JdbcSessionStore — 세션 영속 저장소 (JDBC 구현체)
 *
 * DbConnectionProvider 기반.
 *
 * 테이블:
 * - sessions: 세션 메타데이터 (자동 생성)
 * - session_messages: 대화 메시지 (sessions FK, CASCADE)
 * - session_credits: 세션 단위 크레딧 누적
 */
class JdbcSessionStore(private val db: DbConnectionProvider) : SessionStore {

    /**
     * Building the store runs the DDL at once, so the tables and added columns exist before any
     * other method is called.
     */
    init {
        createTables()
    }

    private fun createTables() {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""CREATE TABLE IF NOT EXISTS sessions (
    session_id VARCHAR(100) PRIMARY KEY,
    user_id VARCHAR(200) NOT NULL,
    project_id BIGINT NULL,
    title VARCHAR(500) NULL,
    role VARCHAR(50) DEFAULT 'user',
    created_at BIGINT NOT NULL,
    last_active_at BIGINT NOT NULL
)""")

                stmt.execute("""CREATE TABLE IF NOT EXISTS session_messages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    session_id VARCHAR(100) NOT NULL,
    role VARCHAR(20) NOT NULL,
    content TEXT NOT NULL,
    timestamp BIGINT NOT NULL,
    FOREIGN KEY (session_id) REFERENCES sessions(session_id) ON DELETE CASCADE
)""")

                // Each optional statement runs in its own try, so if one fails, for example
                // because the index or column is already there, the steps after it still run.
                try {
                    stmt.execute("CREATE INDEX idx_sm_session ON session_messages(session_id, timestamp)")
                } catch (_: Exception) { /* already exists */ }

                // workflow_state 컬럼 마이그레이션 (기존 테이블에 없을 수 있음)
                try {
                    // The columns added here are not in the CREATE TABLE above, so a table created
                    // fresh gets them through these ALTER statements as well.
                    stmt.execute("ALTER TABLE sessions ADD COLUMN workflow_state TEXT NULL")
                } catch (_: Exception) { /* already exists */ }

                // last_viewed_at 컬럼 마이그레이션
                try {
                    stmt.execute("ALTER TABLE sessions ADD COLUMN last_viewed_at BIGINT NULL")
                } catch (_: Exception) { /* already exists */ }

                // color 컬럼 마이그레이션
                try {
                    stmt.execute("ALTER TABLE sessions ADD COLUMN color VARCHAR(30) NULL")
                } catch (_: Exception) { /* already exists */ }

                // aia_state 컬럼 마이그레이션
                try {
                    stmt.execute("ALTER TABLE sessions ADD COLUMN aia_state MEDIUMTEXT NULL")
                } catch (_: Exception) { /* already exists */ }

                // metadata 컬럼 마이그레이션
                try {
                    stmt.execute("ALTER TABLE session_messages ADD COLUMN metadata TEXT NULL")
                } catch (_: Exception) { /* already exists */ }

                // session_credits — 세션 단위 크레딧 누적
                stmt.execute("""CREATE TABLE IF NOT EXISTS session_credits (
    session_id VARCHAR(100) PRIMARY KEY,
    credits BIGINT NOT NULL DEFAULT 0
)""")
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ─── Session CRUD ───

    override fun saveSession(record: SessionRecord) {
        val conn = db.getConnection(null)
        try {
            // 기존 세션 갱신
            val updated = conn.prepareStatement(
                "UPDATE sessions SET user_id = ?, project_id = ?, title = ?, role = ?, created_at = ?, last_active_at = ?, workflow_state = ?, last_viewed_at = ?, color = ? WHERE session_id = ?"
            ).use { up ->
                bindColumns(up, record, 1)
                // bindColumns started at 1 and filled parameters 1 to 9, which leaves 10 for the
                // WHERE key.
                up.setString(10, record.sessionId)
                up.executeUpdate()
            }
            // A positive count means the row existed and is now fully rewritten; zero means no row
            // has this id, so it is inserted below.
            if (updated > 0) return
            // Only a session with no existing row reaches this INSERT. aia_state is not in this
            // column list, so a new row starts with it NULL.
            val ps = conn.prepareStatement(
                "INSERT INTO sessions (session_id, user_id, project_id, title, role, created_at, last_active_at, workflow_state, last_viewed_at, color)\n" +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            )
            // Here session_id comes first, so the other columns shift by one: bindColumns starts
            // at 2 and color lands on parameter 10.
            ps.setString(1, record.sessionId)
            bindColumns(ps, record, 2)
            ps.executeUpdate()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    /** Binds the nine columns after session_id, in table order, from parameter [first] on. */
    private fun bindColumns(ps: java.sql.PreparedStatement, record: SessionRecord, first: Int) {
        // With first = 1 userId goes to 1 and color to 9; with first = 2 they go to 2 and 10.
        ps.setString(first, record.userId)
        // A null projectId is written as SQL NULL, which mapSession reads back as null.
        record.projectId?.let { ps.setLong(first + 1, it) } ?: ps.setNull(first + 1, java.sql.Types.BIGINT)
        ps.setString(first + 2, record.title)
        ps.setString(first + 3, record.role)
        ps.setLong(first + 4, record.createdAt)
        ps.setLong(first + 5, record.lastActiveAt)
        // Null optional fields are stored as SQL NULL rather than skipped, so an updated row
        // never keeps old values.
        record.workflowState?.let { ps.setString(first + 6, it) } ?: ps.setNull(first + 6, java.sql.Types.VARCHAR)
        record.lastViewedAt?.let { ps.setLong(first + 7, it) } ?: ps.setNull(first + 7, java.sql.Types.BIGINT)
        record.color?.let { ps.setString(first + 8, it) } ?: ps.setNull(first + 8, java.sql.Types.VARCHAR)
    }

    override fun updateSessionTitle(sessionId: String, title: String) {
        val conn = db.getConnection(null)
        try {
            // Only the title column changes; if no row has this id, nothing is updated and no
            // error is raised.
            val ps = conn.prepareStatement("UPDATE sessions SET title = ? WHERE session_id = ?")
            ps.setString(1, title)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun touchSession(sessionId: String, lastActiveAt: Long) {
        val conn = db.getConnection(null)
        try {
            // Sets the activity time, which listSessions and listSessionsByUser sort on, newest
            // first.
            val ps = conn.prepareStatement("UPDATE sessions SET last_active_at = ? WHERE session_id = ?")
            ps.setLong(1, lastActiveAt)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun touchViewed(sessionId: String, lastViewedAt: Long) {
        val conn = db.getConnection(null)
        try {
            // Writes last_viewed_at independently of last_active_at, so viewing and activity are
            // tracked apart.
            val ps = conn.prepareStatement("UPDATE sessions SET last_viewed_at = ? WHERE session_id = ?")
            ps.setLong(1, lastViewedAt)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun deleteSession(sessionId: String) {
        val conn = db.getConnection(null)
        try {
            // 메시지는 FK CASCADE로 함께 삭제되고, 크레딧은 별도로 삭제
            val ps = conn.prepareStatement("DELETE FROM sessions WHERE session_id = ?")
            ps.setString(1, sessionId)
            ps.executeUpdate()
            ps.close()
            // session_credits has no foreign key to sessions, so its row must be removed
            // explicitly or the old total would still be returned for the same id.
            conn.prepareStatement("DELETE FROM session_credits WHERE session_id = ?").use {
                it.setString(1, sessionId); it.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun listSessions(): List<SessionRecord> {
        val conn = db.getConnection(null)
        try {
            // This column list leaves out workflow_state and aia_state, so mapSession's guarded
            // reads return null for both in the records this method returns.
            val ps = conn.prepareStatement(
                "SELECT session_id, user_id, project_id, title, role, created_at, last_active_at, last_viewed_at, color FROM sessions ORDER BY last_active_at DESC"
            )
            val rs = ps.executeQuery()
            val result = mutableListOf<SessionRecord>()
            while (rs.next()) {
                result.add(mapSession(rs))
            }
            ps.close()
            return result
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun getSessionRecord(sessionId: String): SessionRecord? {
        val conn = db.getConnection(null)
        try {
            // SELECT * returns every column, so records from here carry workflow_state and
            // aia_state, unlike those from listSessions.
            conn.prepareStatement("SELECT * FROM sessions WHERE session_id = ?").use { ps ->
                ps.setString(1, sessionId)
                ps.executeQuery().use { rs ->
                    return if (rs.next()) mapSession(rs) else null
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun listSessionsByUser(userId: String): List<SessionRecord> {
        val conn = db.getConnection(null)
        try {
            // Also selects every column, so these records include both state fields.
            val ps = conn.prepareStatement("SELECT * FROM sessions WHERE user_id = ? ORDER BY last_active_at DESC")
            ps.setString(1, userId)
            val rs = ps.executeQuery()
            val result = mutableListOf<SessionRecord>()
            while (rs.next()) {
                result.add(mapSession(rs))
            }
            ps.close()
            return result
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ─── Messages ───

    override fun saveMessages(sessionId: String, messages: List<MessageRecord>) {
        // An empty list returns before a connection is taken.
        if (messages.isEmpty()) return

        val conn = db.getConnection(null)
        try {
            // Each call appends new rows; nothing here checks for messages already stored, so
            // saving the same list twice stores it twice.
            val ps = conn.prepareStatement(
                "INSERT INTO session_messages (session_id, role, content, timestamp, metadata) VALUES (?, ?, ?, ?, ?)"
            )
            for (msg in messages) {
                ps.setString(1, sessionId)
                ps.setString(2, msg.role)
                ps.setString(3, msg.content)
                ps.setLong(4, msg.timestamp)
                // A null metadata is written as SQL NULL and comes back as null from loadMessages.
                if (msg.metadata != null) ps.setString(5, msg.metadata) else ps.setNull(5, java.sql.Types.VARCHAR)
                ps.addBatch()
            }
            // All rows of the list go to the database in one batch.
            ps.executeBatch()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun loadMessages(sessionId: String): List<MessageRecord> {
        val conn = db.getConnection(null)
        try {
            // Messages come back oldest first by timestamp; the query sets no order among messages
            // with equal timestamps.
            val ps = conn.prepareStatement(
                "SELECT role, content, timestamp, metadata FROM session_messages WHERE session_id = ? ORDER BY timestamp ASC"
            )
            ps.setString(1, sessionId)
            val rs = ps.executeQuery()
            val result = mutableListOf<MessageRecord>()
            while (rs.next()) {
                result.add(MessageRecord(
                    role = rs.getString("role"),
                    content = rs.getString("content"),
                    timestamp = rs.getLong("timestamp"),
                    metadata = rs.getString("metadata")
                ))
            }
            ps.close()
            return result
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun updateWorkflowState(sessionId: String, workflowState: String?) {
        val conn = db.getConnection(null)
        try {
            val ps = conn.prepareStatement("UPDATE sessions SET workflow_state = ? WHERE session_id = ?")
            // Passing null clears the stored state instead of leaving the old value.
            if (workflowState != null) ps.setString(1, workflowState) else ps.setNull(1, java.sql.Types.VARCHAR)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun updateAiaState(sessionId: String, aiaState: String?) {
        val conn = db.getConnection(null)
        try {
            val ps = conn.prepareStatement("UPDATE sessions SET aia_state = ? WHERE session_id = ?")
            // Passing null clears aia_state; this method is the only writer of that column here.
            if (aiaState != null) ps.setString(1, aiaState) else ps.setNull(1, java.sql.Types.VARCHAR)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Calls on this instance run one at a time, so two of them cannot both find no row and both
     * try to insert for the same session.
     */
    @Synchronized
    override fun addSessionCredits(sessionId: String, credits: Long) {
        // Zero and negative amounts are ignored, so this method never lowers a total.
        if (credits <= 0) return
        val conn = db.getConnection(null)
        try {
            // UPDATE first, INSERT when no row was updated
            val updated = conn.prepareStatement(
                "UPDATE session_credits SET credits = credits + ? WHERE session_id = ?"
            ).use { ps -> ps.setLong(1, credits); ps.setString(2, sessionId); ps.executeUpdate() }
            // For a session with no row, adding 5 inserts 5; a later add of 3 updates that row to
            // 8.
            if (updated == 0) {
                conn.prepareStatement(
                    "INSERT INTO session_credits (session_id, credits) VALUES (?, ?)"
                ).use { ps -> ps.setString(1, sessionId); ps.setLong(2, credits); ps.executeUpdate() }
            }
        } finally { db.releaseConnection(conn) }
    }

    override fun sessionCredits(sessionId: String): Long {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT credits FROM session_credits WHERE session_id = ?").use { ps ->
                ps.setString(1, sessionId)
                // A session with no credit row reports 0 rather than null.
                ps.executeQuery().use { rs -> return if (rs.next()) rs.getLong(1) else 0L }
            }
        } finally { db.releaseConnection(conn) }
    }

    override fun updateSessionColor(sessionId: String, color: String?) {
        val conn = db.getConnection(null)
        try {
            val ps = conn.prepareStatement("UPDATE sessions SET color = ? WHERE session_id = ?")
            // Passing null clears the color.
            if (color != null) ps.setString(1, color) else ps.setNull(1, java.sql.Types.VARCHAR)
            ps.setString(2, sessionId)
            ps.executeUpdate()
            ps.close()
        } finally {
            db.releaseConnection(conn)
        }
    }

    // ─── Mapping ───

    private fun mapSession(rs: ResultSet): SessionRecord {
        // getLong returns 0 for a SQL NULL, so wasNull tells a missing project_id apart from a
        // real 0.
        val projectId = rs.getLong("project_id").let { if (rs.wasNull()) null else it }
        // Each guarded read gives null when the column is absent from the result set, as happens
        // with the narrower column list of listSessions.
        val wfState = try { rs.getString("workflow_state") } catch (_: Exception) { null }
        val viewed = try { rs.getLong("last_viewed_at").let { if (rs.wasNull()) null else it } } catch (_: Exception) { null }
        val color = try { rs.getString("color") } catch (_: Exception) { null }
        val aiaState = try { rs.getString("aia_state") } catch (_: Exception) { null }
        return SessionRecord(
            sessionId = rs.getString("session_id"),
            userId = rs.getString("user_id"),
            projectId = projectId,
            title = rs.getString("title"),
            role = rs.getString("role") ?: "user",
            createdAt = rs.getLong("created_at"),
            lastActiveAt = rs.getLong("last_active_at"),
            workflowState = wfState,
            aiaState = aiaState,
            lastViewedAt = viewed,
            color = color
        )
    }
}
