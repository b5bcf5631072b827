/*
 * Stores script metadata rows in a relational table through a DataSource, implementing
 * ScriptRegistry. Building the object creates the table if it is absent, so the database must be
 * reachable at construction. Each method borrows its own connection and closes it with use, so no
 * connection is held between calls. Approval lives in the row: approve sets it, while updateHash,
 * or a register with a changed hash, clears it. All reads share mapRow to turn a row into a
 * ScriptRecord.
 */
package io.soltemex.sandbox

import java.sql.ResultSet
import javax.sql.DataSource

/**
 * 스크립트 레지스트리 - JDBC 기반
 */
class JdbcScriptRegistry(
    private val dataSource: DataSource
) : ScriptRegistry {

    /**
     * Runs before any method can be called, so a connection or DDL failure surfaces as a
     * constructor exception.
     */
    init {
        createTable()
    }

    /**
     * The inline INDEX clauses, like the ON DUPLICATE KEY UPDATE in register, are MySQL-style
     * syntax. IF NOT EXISTS makes repeated construction a no-op, and it leaves an existing table
     * with different columns untouched. register binds every column, so these DEFAULT values never
     * apply to rows it inserts.
     */
    private fun createTable() {
        dataSource.connection.use { conn ->
            conn.createStatement().execute("""
                CREATE TABLE IF NOT EXISTS scripts (
                    script_id       VARCHAR(64) PRIMARY KEY,
                    name            VARCHAR(200) NOT NULL,
                    version         INT DEFAULT 1,
                    filename        VARCHAR(200) NOT NULL,
                    file_hash       VARCHAR(64) NOT NULL,
                    project_id      BIGINT NOT NULL,
                    owner_user_id   BIGINT NOT NULL,
                    description     TEXT,
                    args_schema     TEXT,
                    risk_level      VARCHAR(20) DEFAULT 'HIGH',
                    approved        BOOLEAN DEFAULT FALSE,
                    approved_by     BIGINT,
                    created_at      BIGINT NOT NULL,
                    updated_at      BIGINT NOT NULL,
                    INDEX idx_scripts_project (project_id),
                    INDEX idx_scripts_name (name, project_id)
                )
            """.trimIndent())
        }
    }

    /**
     * Upserts by script_id. On a duplicate key only name, version, filename, file_hash,
     * description, args_schema and updated_at change, and a new file_hash revokes approval as
     * updateHash does (approved is assigned first, so it still sees the stored hash). Project,
     * owner, risk level, approved_by and created_at keep their stored values, so the returned
     * record can differ from the row.
     */
    override fun register(record: ScriptRecord): ScriptRecord {
        // A single statement inserts a new row or updates an existing one, with no separate
        // existence check.
        dataSource.connection.use { conn ->
            conn.prepareStatement("""
                INSERT INTO scripts (script_id, name, version, filename, file_hash, project_id, owner_user_id,
                    description, args_schema, risk_level, approved, approved_by, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON DUPLICATE KEY UPDATE
                    approved=(approved AND file_hash=VALUES(file_hash)),
                    name=VALUES(name), version=VALUES(version), filename=VALUES(filename),
                    file_hash=VALUES(file_hash), description=VALUES(description),
                    args_schema=VALUES(args_schema), updated_at=VALUES(updated_at)
            """.trimIndent()).use { ps ->
                ps.setString(1, record.scriptId)
                ps.setString(2, record.name)
                ps.setInt(3, record.version)
                ps.setString(4, record.filename)
                ps.setString(5, record.fileHash)
                ps.setLong(6, record.projectId)
                ps.setLong(7, record.ownerUserId)
                ps.setString(8, record.description)
                ps.setString(9, record.argsSchema)
                ps.setString(10, record.riskLevel)
                ps.setBoolean(11, record.approved)
                // setObject lets a null approvedBy be written as SQL NULL, which setLong cannot
                // express.
                ps.setObject(12, record.approvedBy)
                ps.setLong(13, record.createdAt)
                ps.setLong(14, record.updatedAt)
                // The affected-row count is discarded, so callers cannot tell an insert from an
                // update.
                ps.executeUpdate()
            }
        }
        // Call find to see what the upsert actually stored.
        return record
    }

    override fun find(scriptId: String): ScriptRecord? {
        dataSource.connection.use { conn ->
            conn.prepareStatement("SELECT * FROM scripts WHERE script_id = ?").use { ps ->
                ps.setString(1, scriptId)
                // At most one row can match because script_id is the primary key.
                val rs = ps.executeQuery()
                return if (rs.next()) mapRow(rs) else null
            }
        }
    }

    /**
     * Only script_id is unique, so several rows can share a name within a project. The highest
     * version wins, and equal versions are returned in no defined order.
     */
    override fun findByName(name: String, projectId: Long): ScriptRecord? {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT * FROM scripts WHERE name = ? AND project_id = ? ORDER BY version DESC LIMIT 1"
            ).use { ps ->
                ps.setString(1, name)
                ps.setLong(2, projectId)
                val rs = ps.executeQuery()
                return if (rs.next()) mapRow(rs) else null
            }
        }
    }

    /**
     * Returns an empty list, not null, for a project with no scripts. Rows come grouped by name
     * with the newest version first, for example a v2, a v1, b v1.
     */
    override fun list(projectId: Long): List<ScriptRecord> {
        val result = mutableListOf<ScriptRecord>()
        dataSource.connection.use { conn ->
            conn.prepareStatement("SELECT * FROM scripts WHERE project_id = ? ORDER BY name, version DESC").use { ps ->
                ps.setLong(1, projectId)
                val rs = ps.executeQuery()
                while (rs.next()) {
                    result.add(mapRow(rs))
                }
            }
        }
        return result
    }

    /**
     * Approves regardless of the current hash or approval state, and approving again overwrites
     * approved_by. Returns whether any row was updated, so it returns false for an unknown id.
     */
    override fun approve(scriptId: String, approvedBy: Long): Boolean {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "UPDATE scripts SET approved = TRUE, approved_by = ?, updated_at = ? WHERE script_id = ?"
            ).use { ps ->
                ps.setLong(1, approvedBy)
                // Stamped here with wall-clock milliseconds, whereas register stores whatever
                // updatedAt the caller's record carries.
                ps.setLong(2, System.currentTimeMillis())
                ps.setString(3, scriptId)
                return ps.executeUpdate() > 0
            }
        }
    }

    /**
     * Removes only the row, and returns false when no row has that id.
     */
    override fun delete(scriptId: String): Boolean {
        dataSource.connection.use { conn ->
            conn.prepareStatement("DELETE FROM scripts WHERE script_id = ?").use { ps ->
                ps.setString(1, scriptId)
                return ps.executeUpdate() > 0
            }
        }
    }

    /**
     * Clears approval even when newHash equals the stored hash, unlike register, which keeps
     * approval for an unchanged hash. A new approve call is needed afterwards.
     */
    override fun updateHash(scriptId: String, newHash: String): Boolean {
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "UPDATE scripts SET file_hash = ?, approved = FALSE, updated_at = ? WHERE script_id = ?"
            ).use { ps ->
                ps.setString(1, newHash)
                ps.setLong(2, System.currentTimeMillis())
                ps.setString(3, scriptId)
                return ps.executeUpdate() > 0
            }
        }
    }

    /**
     * Reads columns by name, so it relies on SELECT * returning the columns created in
     * createTable. A SQL NULL reads as false for approved and as 0 for the numeric columns, so
     * approved_by is the only column kept nullable.
     */
    private fun mapRow(rs: ResultSet): ScriptRecord {
        return ScriptRecord(
            scriptId = rs.getString("script_id"),
            name = rs.getString("name"),
            version = rs.getInt("version"),
            filename = rs.getString("filename"),
            fileHash = rs.getString("file_hash"),
            projectId = rs.getLong("project_id"),
            ownerUserId = rs.getLong("owner_user_id"),
            description = rs.getString("description"),
            argsSchema = rs.getString("args_schema"),
            riskLevel = rs.getString("risk_level"),
            approved = rs.getBoolean("approved"),
            // SQL NULL in approved_by maps to null rather than 0
            approvedBy = rs.getLong("approved_by").let { if (rs.wasNull()) null else it },
            createdAt = rs.getLong("created_at"),
            updatedAt = rs.getLong("updated_at")
        )
    }
}
