/*
 * Stores long-term memory entries in one memory_entries table over JDBC, creating the table and
 * its indexes when the store is constructed. Every method borrows a connection from the provider,
 * runs one prepared statement, turns any rows into MemoryEntry objects through mapRow, and
 * releases the connection in a finally block. Deactivation only sets is_active to false and stamps
 * updated_at, while deleteAllByUser removes rows. For embedding sync, listUnsyncedEntries returns
 * active unsynced entries oldest first, and markEmbeddingSynced sets the flag on one entry. Type
 * and source are stored as enum names and read back with valueOf, so insert and mapRow must agree
 * on that form.
 */
package io.soltemex.memory

import io.soltemex.execution.impl.DbConnectionProvider

import java.sql.ResultSet

/**
 * JDBC-based MemoryEntryStore
 */
class JdbcMemoryEntryStore(
    db: DbConnectionProvider
) : MemoryEntryStore {

    /**
     * Shared by all methods; no connection is kept between calls, because each call gets its own
     * and releases it.
     */
    private val connectionProvider: DbConnectionProvider = db

    init {
        // The table statement uses IF NOT EXISTS, so building the store again against an existing
        // table does nothing there.
        val conn = connectionProvider.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute("""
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
                """)
            }
            // Create indexes
            try {
                // Each index has its own try, so an exception from one (for example, because it
                // already exists) does not skip the rest. This index fits the user and type filter
                // in listByUser.
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_type ON memory_entries (user_id, type)") }
            } catch (_: Exception) { /* index may already exist */ }
            try {
                // Fits the queries that filter a user's entries on is_active.
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_active ON memory_entries (user_id, is_active)") }
            } catch (_: Exception) { /* index may already exist */ }
            try {
                // Fits the embedding_synced filter in listUnsyncedEntries.
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_embedding ON memory_entries (embedding_synced)") }
            } catch (_: Exception) { /* index may already exist */ }
            try {
                // Fits the user and created_at range in listByDateRange.
                conn.createStatement().use { it.execute("CREATE INDEX idx_me_user_created ON memory_entries (user_id, created_at)") }
            } catch (_: Exception) { /* index may already exist */ }
        } finally {
            // Runs even when the table statement throws, so the borrowed connection is always
            // handed back.
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * The id on the incoming entry is never bound; the database assigns it, and the result is a
     * copy carrying that key.
     */
    override fun insert(entry: MemoryEntry): MemoryEntry {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("""
                INSERT INTO memory_entries (user_id, type, source, title, content, session_id, embedding_synced, is_active, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """, java.sql.Statement.RETURN_GENERATED_KEYS).use { stmt ->
                stmt.setLong(1, entry.userId)
                // Enums are stored by name, so mapRow can rebuild them with valueOf; a name must
                // fit in the VARCHAR(20) column.
                stmt.setString(2, entry.type.name)
                stmt.setString(3, entry.source.name)
                stmt.setString(4, entry.title)
                stmt.setString(5, entry.content)
                // sessionId may be null, which the nullable session_id column accepts.
                stmt.setString(6, entry.sessionId)
                stmt.setBoolean(7, entry.embeddingSynced)
                stmt.setBoolean(8, entry.isActive)
                stmt.setLong(9, entry.createdAt)
                stmt.setLong(10, entry.updatedAt)
                stmt.executeUpdate()

                // When the driver returns no generated key, the returned copy gets id 0.
                val id = stmt.generatedKeys.use { keys -> if (keys.next()) keys.getLong(1) else 0L }
                return entry.copy(id = id)
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun findById(id: Long): MemoryEntry? {
        val conn = connectionProvider.getConnection(null)
        try {
            // is_active is not checked, so a deactivated entry is still found here.
            conn.prepareStatement("SELECT * FROM memory_entries WHERE id = ?").use { stmt ->
                stmt.setLong(1, id)
                val rs = stmt.executeQuery()
                // id is the primary key, so there is at most one row; none gives null.
                return if (rs.next()) mapRow(rs) else null
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun listByUser(userId: Long, type: LongTermMemoryType?, activeOnly: Boolean, limit: Int): List<MemoryEntry> {
        val conn = connectionProvider.getConnection(null)
        try {
            // Placeholders are added in the same order they are bound below. For example, with a
            // type and activeOnly set, the SQL reads "user_id = ? AND type = ? AND is_active =
            // TRUE", and the parameters become 1=userId, 2=type name and 3=limit. activeOnly adds
            // a literal, not a placeholder, so it does not move idx.
            val where = buildString {
                append("user_id = ?")
                if (type != null) append(" AND type = ?")
                if (activeOnly) append(" AND is_active = TRUE")
            }
            conn.prepareStatement("SELECT * FROM memory_entries WHERE $where ORDER BY updated_at DESC LIMIT ?").use { stmt ->
                var idx = 1
                stmt.setLong(idx++, userId)
                if (type != null) stmt.setString(idx++, type.name)
                // idx already points at the LIMIT placeholder, so it is not incremented again.
                stmt.setInt(idx, limit)
                val rs = stmt.executeQuery()
                val results = mutableListOf<MemoryEntry>()
                while (rs.next()) results.add(mapRow(rs))
                return results
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun searchByKeyword(userId: Long, keyword: String, limit: Int): List<MemoryEntry> {
        val conn = connectionProvider.getConnection(null)
        try {
            // The keyword is wrapped in wildcards for a substring match, and any % or _ inside it
            // keeps its LIKE meaning.
            val pattern = "%$keyword%"
            conn.prepareStatement("""
                SELECT * FROM memory_entries
                WHERE user_id = ? AND is_active = TRUE AND (title LIKE ? OR content LIKE ?)
                ORDER BY updated_at DESC LIMIT ?
            """).use { stmt ->
                stmt.setLong(1, userId)
                // The same pattern is bound to both the title and the content checks, so a match
                // in either column qualifies.
                stmt.setString(2, pattern)
                stmt.setString(3, pattern)
                stmt.setInt(4, limit)
                val rs = stmt.executeQuery()
                val results = mutableListOf<MemoryEntry>()
                while (rs.next()) results.add(mapRow(rs))
                return results
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun deactivate(id: Long): Boolean {
        val conn = connectionProvider.getConnection(null)
        try {
            // An entry that is already inactive still matches by id, so it returns true again and
            // its updated_at is refreshed.
            conn.prepareStatement("UPDATE memory_entries SET is_active = FALSE, updated_at = ? WHERE id = ?").use { stmt ->
                stmt.setLong(1, System.currentTimeMillis())
                stmt.setLong(2, id)
                return stmt.executeUpdate() > 0
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun deactivateAllByUser(userId: Long): Int {
        val conn = connectionProvider.getConnection(null)
        try {
            // Only rows that are still active are touched, so the count covers only newly
            // deactivated entries and older inactive rows keep their updated_at.
            conn.prepareStatement("UPDATE memory_entries SET is_active = FALSE, updated_at = ? WHERE user_id = ? AND is_active = TRUE").use { stmt ->
                stmt.setLong(1, System.currentTimeMillis())
                stmt.setLong(2, userId)
                return stmt.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun deleteAllByUser(userId: Long): Int {
        val conn = connectionProvider.getConnection(null)
        try {
            // A hard delete that removes active and inactive rows alike, unlike the soft
            // deactivation above.
            conn.prepareStatement("DELETE FROM memory_entries WHERE user_id = ?").use { stmt ->
                stmt.setLong(1, userId)
                return stmt.executeUpdate()
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun countActiveByUser(userId: Long): Int {
        val conn = connectionProvider.getConnection(null)
        try {
            conn.prepareStatement("SELECT COUNT(*) FROM memory_entries WHERE user_id = ? AND is_active = TRUE").use { stmt ->
                stmt.setLong(1, userId)
                val rs = stmt.executeQuery()
                // COUNT(*) returns one row even when the user has no entries, giving 0.
                return if (rs.next()) rs.getInt(1) else 0
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun markEmbeddingSynced(id: Long): Boolean {
        val conn = connectionProvider.getConnection(null)
        try {
            // updated_at is left alone, so syncing does not move the entry in listByUser and
            // searchByKeyword results.
            conn.prepareStatement("UPDATE memory_entries SET embedding_synced = TRUE WHERE id = ?").use { stmt ->
                stmt.setLong(1, id)
                // Gives false only when no row has this id; is_active is not checked.
                return stmt.executeUpdate() > 0
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun listUnsyncedEntries(limit: Int): List<MemoryEntry> {
        val conn = connectionProvider.getConnection(null)
        try {
            // Oldest entries come first, so a caller that syncs each result and then marks it
            // works through the backlog in creation order. Entries deactivated before syncing are
            // skipped.
            conn.prepareStatement("SELECT * FROM memory_entries WHERE embedding_synced = FALSE AND is_active = TRUE ORDER BY created_at ASC LIMIT ?").use { stmt ->
                stmt.setInt(1, limit)
                val rs = stmt.executeQuery()
                val results = mutableListOf<MemoryEntry>()
                while (rs.next()) results.add(mapRow(rs))
                return results
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    override fun listByDateRange(userId: Long, type: LongTermMemoryType?, from: Long, to: Long, limit: Int): List<MemoryEntry> {
        val conn = connectionProvider.getConnection(null)
        try {
            val where = buildString {
                // Both bounds are inclusive; from=1000 and to=2000 include entries created at
                // exactly 1000 and at 2000.
                append("user_id = ? AND is_active = TRUE AND created_at >= ? AND created_at <= ?")
                if (type != null) append(" AND type = ?")
            }
            conn.prepareStatement("SELECT * FROM memory_entries WHERE $where ORDER BY created_at DESC LIMIT ?").use { stmt ->
                var idx = 1
                stmt.setLong(idx++, userId)
                stmt.setLong(idx++, from)
                stmt.setLong(idx++, to)
                // The type placeholder comes after the two date placeholders, matching its
                // position in the WHERE text.
                if (type != null) stmt.setString(idx++, type.name)
                stmt.setInt(idx, limit)
                val rs = stmt.executeQuery()
                val results = mutableListOf<MemoryEntry>()
                while (rs.next()) results.add(mapRow(rs))
                return results
            }
        } finally {
            connectionProvider.releaseConnection(conn)
        }
    }

    /**
     * Reads columns by name from SELECT * rows; valueOf throws IllegalArgumentException if a
     * stored type or source is not a constant name.
     */
    private fun mapRow(rs: ResultSet): MemoryEntry {
        return MemoryEntry(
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
}
