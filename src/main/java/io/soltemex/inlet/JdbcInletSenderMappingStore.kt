/*
 * Keeps sender-to-target-user mappings in a SQL table with one row per inlet id and sender id
 * pair. The constructor creates the table if needed, so it runs before any query. Each method
 * borrows its own connection from the shared provider, runs one prepared statement and returns the
 * connection in a finally block, so no connection outlives a call. Both read methods turn rows
 * into InletSenderMapping values the same way.
 */
package io.soltemex.inlet

import io.soltemex.execution.impl.DbConnectionProvider
import java.time.Instant

class JdbcInletSenderMappingStore(
    private val db: DbConnectionProvider
) : InletSenderMappingStore {

    init {
        // The table the queries below read and write; created on first start.
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use {
                it.execute(
                    """CREATE TABLE IF NOT EXISTS inlet_sender_mappings (
                           inlet_id       BIGINT NOT NULL,
                           sender_id      VARCHAR(255) NOT NULL,
                           target_user_id BIGINT NOT NULL,
                           created_at     TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
                           PRIMARY KEY (inlet_id, sender_id)
                       )"""
                )
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun findMapping(inletId: Long, senderId: String): InletSenderMapping? {
        val conn = db.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "SELECT inlet_id, sender_id, target_user_id, created_at FROM inlet_sender_mappings WHERE inlet_id = ? AND sender_id = ?"
            )
            stmt.setLong(1, inletId)
            stmt.setString(2, senderId)
            val rs = stmt.executeQuery()
            // The composite primary key allows at most one matching row, so one next() check is
            // enough; no match gives null.
            val result = if (rs.next()) {
                // A null timestamp becomes an empty string, the same as the data class default.
                InletSenderMapping(
                    inletId = rs.getLong("inlet_id"),
                    senderId = rs.getString("sender_id"),
                    targetUserId = rs.getLong("target_user_id"),
                    createdAt = rs.getTimestamp("created_at")?.toInstant()?.toString() ?: ""
                )
            } else null
            stmt.close()
            return result
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun upsert(mapping: InletSenderMapping): InletSenderMapping {
        val conn = db.getConnection(null)
        try {
            // ON DUPLICATE KEY UPDATE is MySQL-style syntax. An existing row for the pair only
            // gets the new target_user_id and keeps its created_at, so each sender stays mapped to
            // one user.
            val stmt = conn.prepareStatement(
                """INSERT INTO inlet_sender_mappings (inlet_id, sender_id, target_user_id)
                   VALUES (?, ?, ?)
                   ON DUPLICATE KEY UPDATE target_user_id = VALUES(target_user_id)"""
            )
            stmt.setLong(1, mapping.inletId)
            stmt.setString(2, mapping.senderId)
            stmt.setLong(3, mapping.targetUserId)
            stmt.executeUpdate()
            stmt.close()
            // The returned createdAt is the application clock at this moment, not read back from
            // the row. After an update, the stored column still holds its first timestamp.
            return mapping.copy(createdAt = Instant.now().toString())
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun listForInlet(inletId: Long): List<InletSenderMapping> {
        val conn = db.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "SELECT inlet_id, sender_id, target_user_id, created_at FROM inlet_sender_mappings WHERE inlet_id = ?"
            )
            stmt.setLong(1, inletId)
            val rs = stmt.executeQuery()
            val result = mutableListOf<InletSenderMapping>()
            // With no ORDER BY, rows come back in whatever order the database returns. An inlet
            // without mappings yields an empty list.
            while (rs.next()) {
                result.add(
                    InletSenderMapping(
                        inletId = rs.getLong("inlet_id"),
                        senderId = rs.getString("sender_id"),
                        targetUserId = rs.getLong("target_user_id"),
                        createdAt = rs.getTimestamp("created_at")?.toInstant()?.toString() ?: ""
                    )
                )
            }
            stmt.close()
            return result
        } finally {
            db.releaseConnection(conn)
        }
    }

    override fun delete(inletId: Long, senderId: String): Boolean {
        val conn = db.getConnection(null)
        try {
            val stmt = conn.prepareStatement(
                "DELETE FROM inlet_sender_mappings WHERE inlet_id = ? AND sender_id = ?"
            )
            stmt.setLong(1, inletId)
            stmt.setString(2, senderId)
            val affected = stmt.executeUpdate()
            stmt.close()
            // Returns false when no row matched, for example when the same sender is deleted a
            // second time.
            return affected > 0
        } finally {
            db.releaseConnection(conn)
        }
    }
}
