/*
 * Stores users' long-term memory entries in a single SQL table through JDBC, as an implementation
 * of MemoryStore. Building the store creates the table if needed, clears every embedding flag and
 * tries to add four indexes. Each method borrows a connection with getConnection(null) and hands
 * it back in a finally block, so no connection is kept between calls. Writes store enum values by
 * name, and every read turns rows back into entries through mapRow. Entries flow from save,
 * through listUnsyncedEntries, to markEmbeddingSynced, while deactivation only clears is_active.
 * deleteByUser is the one method that removes rows.
 */
package io.soltemex.memory

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.ResultSet

/**
 * JDBC 기반 Long-term Memory Store
 *
 * DbConnectionProvider를 사용하여 체크아웃/체크인 패턴으로 Connection 관리.
 * 생성 시 CREATE TABLE IF NOT EXISTS로 테이블을 준비한다.
 */
class JdbcMemoryStore(
    private val db: DbConnectionProvider
) : MemoryStore {

    /**
     * Runs once per instance, and every schema step shares one connection. If table creation or
     * the flag reset throws, the connection is still released, but the constructor fails.
     */
    init {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS memory_entries (
                        id               BIGINT AUTO_INCREMENT PRIMARY KEY,
                        user_id          BIGINT NOT NULL,
                        type             VARCHAR(20) NOT NULL,
                        source           VARCHAR(20) NOT NULL,
                        title            VARCHAR(200) NOT NULL,
                        content          TEXT NOT NULL,
                        session_id       VARCHAR(100) NULL,
                        embedding_synced BOOLEAN NOT NULL DEFAULT FALSE,
                        is_active        BOOLEAN NOT NULL DEFAULT TRUE,
                        created_at       BIGINT NOT NULL,
                        updated_at       BIGINT NOT NULL
                    )
                """
                )
            }
            // The vectors live in memory only (ServiceRegistry.startKnowledge): a new store starts with no entry embedded.
            conn.createStatement().use { it.executeUpdate("UPDATE memory_entries SET embedding_synced = FALSE WHERE embedding_synced = TRUE") }
            // 인덱스 생성 (실패 시, 예: 이미 존재하는 경우, 무시)
            try {
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_type ON memory_entries (user_id, type)") }
            } catch (e: Exception) {}
            // Each index has its own try block, so a failure on one index still lets the later
            // ones be attempted.
            try {
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_active ON memory_entries (user_id, is_active)") }
            } catch (e: Exception) {}
            try {
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_embedding ON memory_entries (embedding_synced)") }
            } catch (e: Exception) {}
            try {
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_created ON memory_entries (user_id, created_at)") }
            } catch (e: Exception) {}
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * The value of entry.id is ignored, because the database assigns the key. Saving the same
     * entry twice therefore makes two rows, and each returned copy carries its own new id.
     */
    override fun save(entry: MemoryEntry): MemoryEntry {
        val conn = db.getConnection(null)
        try {
            val sql = """
                INSERT INTO memory_entries (user_id, type, source, title, content, session_id, embedding_synced, is_active, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """
            conn.prepareStatement(sql, java.sql.Statement.RETURN_GENERATED_KEYS).use { ps ->
                ps.setLong(1, entry.userId)
                // Enum names go in as text and mapRow reads them back with valueOf. If a constant
                // is renamed, older rows will throw IllegalArgumentException when they are read.
                ps.setString(2, entry.type.name)
                ps.setString(3, entry.source.name)
                ps.setString(4, entry.title)
                ps.setString(5, entry.content)
                ps.setString(6, entry.sessionId)
                ps.setBoolean(7, entry.embeddingSynced)
                ps.setBoolean(8, entry.isActive)
                ps.setLong(9, entry.createdAt)
                ps.setLong(10, entry.updatedAt)
                ps.executeUpdate()

                // If the driver returns no generated key, the copy gets id 0 rather than an error.
                val id = ps.generatedKeys.use { rs -> if (rs.next()) rs.getLong(1) else 0L }
                return entry.copy(id = id)
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * There is no is_active filter here, so deactivated entries are still returned by id.
     */
    override fun findById(id: Long): MemoryEntry? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT * FROM memory_entries WHERE id = ?").use { ps ->
                ps.setLong(1, id)
                val rs = ps.executeQuery()
                return if (rs.next()) mapRow(rs) else null
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun listByUser(
        userId: Long,
        type: LongTermMemoryType?,
        activeOnly: Boolean,
        limit: Int
    ): List<MemoryEntry> {
        val conn = db.getConnection(null)
        try {
            // The clause is built only from fixed fragments, and every value is bound as a
            // parameter. For example, type=EPISODE with activeOnly=true gives "user_id = ? AND
            // type = ? AND is_active = TRUE", and the limit is bound at index 3.
            val where = buildString {
                append("user_id = ?")
                if (type != null) append(" AND type = ?")
                if (activeOnly) append(" AND is_active = TRUE")
            }
            conn.prepareStatement(
                "SELECT * FROM memory_entries WHERE $where ORDER BY updated_at DESC LIMIT ?"
            ).use { ps ->
                var idx = 1
                // The binding order must match the placeholder order above. When type is null, the
                // limit moves to index 2.
                ps.setLong(idx++, userId)
                if (type != null) ps.setString(idx++, type.name)
                ps.setInt(idx, limit)

                val rs = ps.executeQuery()
                val result = mutableListOf<MemoryEntry>()
                while (rs.next()) result.add(mapRow(rs))
                return result
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun searchByKeyword(userId: Long, keyword: String, limit: Int): List<MemoryEntry> {
        val conn = db.getConnection(null)
        try {
            // An empty keyword becomes "%%", which matches every active entry of the user. Any %
            // or _ inside keyword keeps its LIKE meaning.
            val likePattern = "%$keyword%"
            conn.prepareStatement(
                """
                SELECT * FROM memory_entries
                WHERE user_id = ? AND is_active = TRUE AND (title LIKE ? OR content LIKE ?)
                ORDER BY updated_at DESC LIMIT ?
            """
            ).use { ps ->
                ps.setLong(1, userId)
                // The same pattern is bound twice, so a match in either the title or the content
                // is enough.
                ps.setString(2, likePattern)
                ps.setString(3, likePattern)
                ps.setInt(4, limit)

                val rs = ps.executeQuery()
                val result = mutableListOf<MemoryEntry>()
                while (rs.next()) result.add(mapRow(rs))
                return result
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * This is a soft delete. Setting updated_at moves the entry to the top of updated_at ordering.
     * It returns false only when no row has this id.
     */
    override fun deactivate(id: Long): Boolean {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("UPDATE memory_entries SET is_active = FALSE, updated_at = ? WHERE id = ?").use { ps ->
                ps.setLong(1, System.currentTimeMillis())
                ps.setLong(2, id)
                return ps.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Only rows that are still active are touched, so the count is the number of entries newly
     * deactivated. Calling it again right away returns 0.
     */
    override fun deactivateAllByUser(userId: Long): Int {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "UPDATE memory_entries SET is_active = FALSE, updated_at = ? WHERE user_id = ? AND is_active = TRUE"
            ).use { ps ->
                ps.setLong(1, System.currentTimeMillis())
                ps.setLong(2, userId)
                return ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * This removes every row of the user, inactive ones included, and returns how many were
     * deleted.
     */
    override fun deleteByUser(userId: Long): Int {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM memory_entries WHERE user_id = ?").use { ps ->
                ps.setLong(1, userId)
                return ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Only active entries are counted, so the result can be smaller than what listByUser returns
     * with activeOnly=false.
     */
    override fun countByUser(userId: Long): Int {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "SELECT COUNT(*) FROM memory_entries WHERE user_id = ? AND is_active = TRUE"
            ).use { ps ->
                ps.setLong(1, userId)
                val rs = ps.executeQuery()
                return if (rs.next()) rs.getInt(1) else 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun markEmbeddingSynced(id: Long): Boolean {
        val conn = db.getConnection(null)
        try {
            // updated_at is left alone, so syncing does not move an entry in listByUser and
            // searchByKeyword, which both order by updated_at.
            conn.prepareStatement(
                "UPDATE memory_entries SET embedding_synced = TRUE WHERE id = ?"
            ).use { ps ->
                ps.setLong(1, id)
                // Returns false when no row has this id.
                return ps.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Spans all users and returns the oldest entries by created_at first, skipping inactive ones.
     * Because the constructor resets the flags, every active entry shows up here again after a new
     * store is built, until it is marked synced.
     */
    override fun listUnsyncedEntries(limit: Int): List<MemoryEntry> {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                "SELECT * FROM memory_entries WHERE embedding_synced = FALSE AND is_active = TRUE ORDER BY created_at ASC LIMIT ?"
            ).use { ps ->
                ps.setInt(1, limit)
                val rs = ps.executeQuery()
                val result = mutableListOf<MemoryEntry>()
                while (rs.next()) result.add(mapRow(rs))
                return result
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun listByDateRange(
        userId: Long,
        type: LongTermMemoryType?,
        fromMs: Long,
        toMs: Long,
        limit: Int
    ): List<MemoryEntry> {
        val conn = db.getConnection(null)
        try {
            // Both bounds are inclusive. With fromMs=1000 and toMs=2000, entries created at
            // exactly 1000 and at exactly 2000 are both returned. Results are ordered by
            // created_at, newest first, unlike listByUser, which orders by updated_at.
            val where = buildString {
                append("user_id = ? AND is_active = TRUE AND created_at >= ? AND created_at <= ?")
                if (type != null) append(" AND type = ?")
            }
            conn.prepareStatement(
                "SELECT * FROM memory_entries WHERE $where ORDER BY created_at DESC LIMIT ?"
            ).use { ps ->
                var idx = 1
                ps.setLong(idx++, userId)
                ps.setLong(idx++, fromMs)
                ps.setLong(idx++, toMs)
                if (type != null) ps.setString(idx++, type.name)
                // The limit is bound at index 4 without a type, or at index 5 with one.
                ps.setInt(idx, limit)

                val rs = ps.executeQuery()
                val result = mutableListOf<MemoryEntry>()
                while (rs.next()) result.add(mapRow(rs))
                return result
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Columns are read by name, so every query that feeds this must select all of them, which
     * SELECT * does. Unknown type or source text makes valueOf throw, and that fails the whole
     * list being built.
     */
    private fun mapRow(rs: ResultSet) = MemoryEntry(
        id = rs.getLong("id"),
        userId = rs.getLong("user_id"),
        type = LongTermMemoryType.valueOf(rs.getString("type")),
        source = LongTermMemorySource.valueOf(rs.getString("source")),
        title = rs.getString("title"),
        content = rs.getString("content"),
        sessionId = rs.getString("session_id"),
        embeddingSynced = rs.getBoolean("embedding_synced"),
        isActive = rs.getBoolean("is_active"),
        createdAt = rs.getLong("created_at"),
        updatedAt = rs.getLong("updated_at")
    )
}
