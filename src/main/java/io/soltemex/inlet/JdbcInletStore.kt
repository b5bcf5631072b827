package io.soltemex.inlet

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.sql.Timestamp
import java.sql.Types
import java.time.Instant

/**
 * JDBC-backed [InletStore] (MySQL dialect; table `inlets`, created on construction).
 */
class JdbcInletStore(
    private val db: DbConnectionProvider
) : InletStore {

    init {
        db.getConnection("inlet-init").use { conn ->
            conn.createStatement().use {
                it.execute(
                    """
                    CREATE TABLE IF NOT EXISTS inlets (
                        inlet_id            BIGINT AUTO_INCREMENT PRIMARY KEY,
                        project_id          BIGINT NOT NULL,
                        channel_type        VARCHAR(64) NOT NULL,
                        channel_config_json MEDIUMTEXT NOT NULL,
                        bot_profile_json    MEDIUMTEXT NOT NULL,
                        is_active           BOOLEAN NOT NULL DEFAULT TRUE,
                        created_by_user_id  BIGINT,
                        target_user_id      BIGINT,
                        created_at          TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        updated_at          TIMESTAMP NULL,
                        INDEX idx_inlets_project (project_id)
                    )
                    """.trimIndent()
                )
            }
        }
    }

    override fun listByProject(projectId: Long): List<InletConfig> =
        query("SELECT * FROM inlets WHERE project_id = ? ORDER BY inlet_id", projectId)

    override fun findById(inletId: Long): InletConfig? =
        query("SELECT * FROM inlets WHERE inlet_id = ?", inletId).firstOrNull()

    override fun create(config: InletConfig): InletConfig {
        val now = Instant.now()
        db.getConnection("inlet-create").use { conn ->
            conn.prepareStatement(
                """INSERT INTO inlets (project_id, channel_type, channel_config_json, bot_profile_json, is_active,
                   created_by_user_id, target_user_id, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)""",
                Statement.RETURN_GENERATED_KEYS
            ).use { ps ->
                ps.setLong(1, config.projectId)
                ps.setString(2, config.channelType)
                ps.setString(3, config.channelConfigJson)
                ps.setString(4, config.botProfileJson)
                ps.setBoolean(5, config.isActive)
                ps.setLongOrNull(6, config.createdByUserId)
                ps.setLongOrNull(7, config.targetUserId)
                ps.setTimestamp(8, Timestamp.from(now))
                ps.executeUpdate()
                val id = ps.generatedKeys.use { keys -> if (keys.next()) keys.getLong(1) else 0L }
                return config.copy(inletId = id, createdAt = now.toString(), updatedAt = null)
            }
        }
    }

    override fun update(config: InletConfig): Boolean =
        db.getConnection("inlet-update").use { conn ->
            conn.prepareStatement(
                """UPDATE inlets SET channel_type = ?, channel_config_json = ?, bot_profile_json = ?, is_active = ?,
                   target_user_id = ?, updated_at = ? WHERE inlet_id = ?"""
            ).use { ps ->
                ps.setString(1, config.channelType)
                ps.setString(2, config.channelConfigJson)
                ps.setString(3, config.botProfileJson)
                ps.setBoolean(4, config.isActive)
                ps.setLongOrNull(5, config.targetUserId)
                ps.setTimestamp(6, Timestamp.from(Instant.now()))
                ps.setLong(7, config.inletId)
                ps.executeUpdate() > 0
            }
        }

    override fun delete(inletId: Long): Boolean =
        db.getConnection("inlet-delete").use { conn ->
            conn.prepareStatement("DELETE FROM inlets WHERE inlet_id = ?").use { ps ->
                ps.setLong(1, inletId)
                ps.executeUpdate() > 0
            }
        }

    override fun listActive(): List<InletConfig> =
        query("SELECT * FROM inlets WHERE is_active = TRUE ORDER BY inlet_id")

    override fun listByCreator(userId: Long): List<InletConfig> =
        query("SELECT * FROM inlets WHERE created_by_user_id = ? ORDER BY inlet_id", userId)

    private fun query(sql: String, vararg args: Long): List<InletConfig> =
        db.getConnection("inlet-query").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                args.forEachIndexed { i, a -> ps.setLong(i + 1, a) }
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(mapRow(rs)) } }
            }
        }

    private fun PreparedStatement.setLongOrNull(index: Int, value: Long?) =
        if (value == null) setNull(index, Types.BIGINT) else setLong(index, value)

    private fun ResultSet.longOrNull(column: String): Long? = getLong(column).let { if (wasNull()) null else it }

    private fun mapRow(rs: ResultSet) = InletConfig(
        inletId = rs.getLong("inlet_id"),
        projectId = rs.getLong("project_id"),
        channelType = rs.getString("channel_type"),
        channelConfigJson = rs.getString("channel_config_json") ?: "{}",
        botProfileJson = rs.getString("bot_profile_json") ?: "{}",
        isActive = rs.getBoolean("is_active"),
        createdByUserId = rs.longOrNull("created_by_user_id"),
        targetUserId = rs.longOrNull("target_user_id"),
        createdAt = rs.getTimestamp("created_at")?.toInstant()?.toString() ?: "",
        updatedAt = rs.getTimestamp("updated_at")?.toInstant()?.toString(),
    )
}
