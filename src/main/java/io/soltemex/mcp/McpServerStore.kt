/*
 * Stores MCP server configurations in the `mcp_servers` SQL table and creates or extends that
 * table when the store is constructed. `upsert` replaces a row by id inside one transaction. It
 * packs the header and env maps into a single encrypted JSON column and stores args and tool
 * policy as JSON text. Every read goes through `query` and `mapRow`, which decrypt and parse those
 * columns back into a `McpServerRecord2`. Each public method borrows its own connection and
 * releases it in a `finally`, so no connection is held between calls.
 */
package io.soltemex.mcp

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.crypto.AesCipher
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * MCP 서버 저장소. 헤더/환경변수 비밀은 secret_data 에 AesCipher 로 암호화해 저장.
 */
class McpServerStore(
    private val connectionProvider: DbConnectionProvider
) {
    /**
     * Schema setup runs in the constructor, so building a store already touches the database and
     * fails if the connection cannot be obtained.
     */
    init { initSchema() }

    private fun initSchema() {
        val ds = connectionProvider.getConnection(null)
        try {
            ds.createStatement().use { stmt ->
                stmt.execute("""
                    CREATE TABLE IF NOT EXISTS mcp_servers (
                        server_id        VARCHAR(64)   PRIMARY KEY,
                        scope            VARCHAR(16)   NOT NULL,
                        owner_user_id    BIGINT        NULL,
                        project_id       BIGINT        NULL,
                        name             VARCHAR(128)  NOT NULL,
                        transport        VARCHAR(16)   NOT NULL,
                        url              VARCHAR(1024) NULL,
                        command          VARCHAR(1024) NULL,
                        args_json        TEXT          NULL,
                        secret_data      TEXT          NULL,
                        working_dir      VARCHAR(1024) NULL,
                        enabled          BOOLEAN       NOT NULL,
                        auth_type        VARCHAR(16)   NOT NULL,
                        catalog_id       VARCHAR(256)  NULL,
                        era              VARCHAR(16)   NULL,
                        protocol_version VARCHAR(32)   NULL,
                        server_info      TEXT          NULL,
                        tools_json       MEDIUMTEXT    NULL,
                        tools_updated_at BIGINT        NULL,
                        last_status      VARCHAR(32)   NULL,
                        last_error       TEXT          NULL,
                        created_at       BIGINT        NOT NULL,
                        updated_at       BIGINT        NOT NULL
                    )
                """)
                // Creating the index a second time raises an error once the index exists, so the
                // exception is swallowed to let startup repeat.
                try { stmt.execute("CREATE INDEX idx_mcp_owner ON mcp_servers(scope, owner_user_id, project_id)") } catch (_: Exception) {}
                // Adds `tool_policy_json` to a table that lacks it; if the column is already
                // there, the error is ignored.
                try { stmt.execute("ALTER TABLE mcp_servers ADD COLUMN tool_policy_json TEXT NULL") } catch (_: Exception) {}
                // tools_json 을 MEDIUMTEXT 로 변경. MODIFY 문법이 실패하면 ALTER COLUMN 문법으로 재시도, 둘 다 실패해도 무시.
                try { stmt.execute("ALTER TABLE mcp_servers MODIFY tools_json MEDIUMTEXT NULL") }
                catch (_: Exception) { try { stmt.execute("ALTER TABLE mcp_servers ALTER COLUMN tools_json MEDIUMTEXT") } catch (_: Exception) {} }
            }
        } finally { connectionProvider.releaseConnection(ds) }
    }

    /**
     * Returns the record as written, including any generated id and timestamps, so callers should
     * use the return value rather than their input.
     */
    fun upsert(r: McpServerRecord2): McpServerRecord2 {
        val now = System.currentTimeMillis()
        // A blank id gets "mcp-" plus the first 12 characters of a random UUID. For example, a
        // UUID starting "3f2a9c1e-7b4d" yields "mcp-3f2a9c1e-7b4", a 16-character id that keeps
        // the hyphen.
        val id = r.serverId.ifBlank { "mcp-${UUID.randomUUID().toString().take(12)}" }
        // A positive `createdAt` is preserved across re-saves, while 0 or less is replaced by now.
        // `updatedAt` is always reset to now.
        val rec = r.copy(serverId = id, createdAt = if (r.createdAt > 0) r.createdAt else now, updatedAt = now)
        val ds = connectionProvider.getConnection(null)
        // Remembered so the `finally` block can hand the connection back in the auto-commit mode
        // it arrived with.
        val prevAutoCommit = ds.autoCommit
        try {
            ds.autoCommit = false
            // Upsert is delete-then-insert by server_id, which avoids a primary-key conflict.
            // Both statements run in one transaction, so a failed insert rolls back the delete.
            ds.prepareStatement("DELETE FROM mcp_servers WHERE server_id = ?").use { it.setString(1, id); it.executeUpdate() }
            // Shape is {"headers":{...},"env":{...}}, the layout `mapRow` reads back. Empty maps
            // still produce both keys, so `upsert` never writes NULL to `secret_data`.
            val secret = buildJsonObject {
                put("headers", kotlinx.serialization.json.buildJsonObject { rec.headers.forEach { (k, v) -> put(k, v) } })
                put("env", kotlinx.serialization.json.buildJsonObject { rec.env.forEach { (k, v) -> put(k, v) } })
            }.toString()
            // toolPolicy 가 비어 있으면 컬럼을 NULL 로 저장. 값이 있을 때만 JSON 직렬화.
            val policyJson: String? = if (rec.toolPolicy.isEmpty()) null
                                      else buildJsonObject { rec.toolPolicy.forEach { (k, v) -> put(k, v) } }.toString()
            // Column order here must match the 24 parameter indexes set below.
            ds.prepareStatement("""
                INSERT INTO mcp_servers (server_id, scope, owner_user_id, project_id, name, transport, url, command, args_json,
                  secret_data, working_dir, enabled, auth_type, catalog_id, era, protocol_version, server_info, tools_json,
                  tools_updated_at, last_status, last_error, created_at, updated_at, tool_policy_json)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """).use { ps ->
                ps.setString(1, id); ps.setString(2, rec.scope); ps.setObject(3, rec.ownerUserId); ps.setObject(4, rec.projectId)
                ps.setString(5, rec.name); ps.setString(6, rec.transport.name); ps.setString(7, rec.url); ps.setString(8, rec.command)
                // Args are written as a JSON array of strings. Only the secret JSON is passed
                // through `AesCipher`; every other column is plain text.
                ps.setString(9, JsonArray(rec.args.map { JsonPrimitive(it) }).toString()); ps.setString(10, AesCipher.encrypt(secret))
                ps.setString(11, rec.workingDir); ps.setBoolean(12, rec.enabled); ps.setString(13, rec.authType); ps.setString(14, rec.catalogId)
                ps.setString(15, rec.era); ps.setString(16, rec.protocolVersion); ps.setString(17, rec.serverInfo); ps.setString(18, rec.toolsJson)
                ps.setObject(19, rec.toolsUpdatedAt); ps.setString(20, rec.lastStatus); ps.setString(21, rec.lastError)
                ps.setLong(22, rec.createdAt); ps.setLong(23, rec.updatedAt); ps.setString(24, policyJson)
                ps.executeUpdate()
            }
            // Reached only if both the delete and the insert succeeded. Any exception rolls back
            // and is rethrown to the caller.
            ds.commit()
        } catch (e: Exception) { ds.rollback(); throw e }
        finally { ds.autoCommit = prevAutoCommit; connectionProvider.releaseConnection(ds) }
        return rec
    }

    /**
     * Returns null when no row has this id.
     */
    fun findById(id: String): McpServerRecord2? = query("SELECT * FROM mcp_servers WHERE server_id = ?") { it.setString(1, id) }.firstOrNull()

    /**
     * Matches USER rows owned by `userId`, PROJECT rows for `projectId`, and every SYSTEM row,
     * ordered oldest first. When `projectId` is null, `project_id = NULL` is never true in SQL, so
     * no PROJECT rows are returned.
     */
    fun findVisibleTo(userId: Long, projectId: Long?): List<McpServerRecord2> = query(
        "SELECT * FROM mcp_servers WHERE (scope = 'USER' AND owner_user_id = ?)\n" +
        "                 OR (scope = 'PROJECT' AND project_id = ?) OR scope = 'SYSTEM' ORDER BY created_at"
    ) { it.setLong(1, userId); it.setObject(2, projectId) }

    /**
     * The empty bind lambda is needed because this statement has no parameters.
     */
    fun findAll(): List<McpServerRecord2> = query("SELECT * FROM mcp_servers ORDER BY created_at") { }

    /**
     * True only when a row was actually removed; an unknown id returns false without an error.
     */
    fun deleteById(id: String): Boolean {
        val ds = connectionProvider.getConnection(null)
        return try { ds.prepareStatement("DELETE FROM mcp_servers WHERE server_id = ?").use { it.setString(1, id); it.executeUpdate() > 0 } }
        finally { connectionProvider.releaseConnection(ds) }
    }

    /**
     * Shared read path: `bind` fills the placeholders, then every row is mapped. The statement and
     * result set are closed by `use`, and the connection is released even when mapping throws.
     */
    private fun query(sql: String, bind: (PreparedStatement) -> Unit): List<McpServerRecord2> {
        val ds = connectionProvider.getConnection(null)
        return try {
            ds.prepareStatement(sql).use { ps -> bind(ps); ps.executeQuery().use { rs -> buildList { while (rs.next()) add(mapRow(rs)) } } }
        } finally { connectionProvider.releaseConnection(ds) }
    }

    private fun mapRow(rs: ResultSet): McpServerRecord2 {
        // Any failure in decrypting or parsing yields null instead of an exception. The row still
        // loads, but with empty headers and env.
        val secret: JsonObject? = rs.getString("secret_data")?.let { runCatching { Json.parseToJsonElement(AesCipher.decrypt(it)).jsonObject }.getOrNull() }
        return McpServerRecord2(
            serverId = rs.getString("server_id"), scope = rs.getString("scope"),
            ownerUserId = rs.getObject("owner_user_id")?.let { (it as Number).toLong() },
            projectId = rs.getObject("project_id")?.let { (it as Number).toLong() },
            name = rs.getString("name"), transport = TransportType.valueOf(rs.getString("transport")),
            url = rs.getString("url"), command = rs.getString("command"),
            args = rs.getString("args_json")?.let { runCatching { Json.parseToJsonElement(it).jsonArray.map { e -> e.jsonPrimitive.content } }.getOrNull() } ?: emptyList(),
            headers = secret?.get("headers")?.let { it as? JsonObject }?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
            env = secret?.get("env")?.let { it as? JsonObject }?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
            workingDir = rs.getString("working_dir"), enabled = rs.getBoolean("enabled"), authType = rs.getString("auth_type"),
            catalogId = rs.getString("catalog_id"), era = rs.getString("era"), protocolVersion = rs.getString("protocol_version"),
            serverInfo = rs.getString("server_info"), toolsJson = rs.getString("tools_json"),
            toolsUpdatedAt = rs.getObject("tools_updated_at")?.let { (it as Number).toLong() },
            lastStatus = rs.getString("last_status"), lastError = rs.getString("last_error"),
            createdAt = rs.getLong("created_at"), updatedAt = rs.getLong("updated_at"),
            // NULL 이거나 파싱에 실패하면 빈 Map.
            toolPolicy = rs.getString("tool_policy_json")
                ?.let { runCatching { Json.parseToJsonElement(it).jsonObject.mapValues { e -> e.value.jsonPrimitive.content } }.getOrNull() }
                ?: emptyMap()
        )
    }
}
