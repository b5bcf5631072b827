/*
 * Keeps MCP server records in a single JDBC table named mcp_servers. The constructor creates the
 * table and brings older schemas up to date, and after that the store can be used right away. save
 * writes a record by deleting and then inserting inside one transaction. It encrypts headers and
 * env together as one JSON blob. get, listForUser and listAll all go through query and read, which
 * turn rows back into records. JSON that fails to decrypt or parse becomes an empty collection.
 * Each method takes a connection from the provider and gives it back in a finally block.
 */
package io.soltemex.mcp

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.platform.crypto.AesEncryption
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
import kotlinx.serialization.json.putJsonObject

/**
 * MCP Server Store - JDBC Implementation
 * MariaDB / H2 Compatible
 */
class JdbcMcpServerStore(
    private val db: DbConnectionProvider
) {
    /**
     * The schema is prepared when the store is built, so a query on a fresh database never finds
     * the table missing.
     */
    init {
        createTable()
    }

    /**
     * Runs create, index, add column and widen column in that order. Every step after the CREATE
     * has its own try block, so running it again on a database that already has them keeps going.
     */
    private fun createTable() {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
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
                try {
                    stmt.execute("CREATE INDEX idx_mcp_owner ON mcp_servers(scope, owner_user_id, project_id)")
                } catch (_: Exception) { /* already exists */ }
                try {
                    // tool_policy_json is left out of the CREATE and added here instead, so tables
                    // made before this column existed also get it. New tables get it through the
                    // same path.
                    stmt.execute("ALTER TABLE mcp_servers ADD COLUMN tool_policy_json TEXT NULL")
                } catch (_: Exception) { /* already exists */ }
                // 기존 DB: tools_json → MEDIUMTEXT 승급
                try {
                    // MODIFY is the MariaDB form. If it fails, the ALTER COLUMN form is tried for
                    // H2, and a second failure is ignored.
                    stmt.execute("ALTER TABLE mcp_servers MODIFY tools_json MEDIUMTEXT NULL")
                } catch (_: Exception) {
                    try { stmt.execute("ALTER TABLE mcp_servers ALTER COLUMN tools_json MEDIUMTEXT") }
                    catch (_: Exception) { /* already MEDIUMTEXT or H2 */ }
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    fun save(r: McpServerRecord): McpServerRecord {
        // A blank id gets "mcp-" plus the first 12 characters of a random UUID. For example,
        // "1b4e28ba-2fa1-..." gives "mcp-1b4e28ba-2fa", which is 16 characters and fits
        // VARCHAR(64).
        val id = r.serverId.ifBlank { "mcp-" + UUID.randomUUID().toString().take(12) }
        val now = System.currentTimeMillis()
        // A createdAt above 0 is kept, so saving again over an existing record keeps its creation
        // time. A value of 0 or below is replaced by now. updatedAt is always set to now.
        val rec = r.copy(
            serverId = id,
            createdAt = if (r.createdAt > 0) r.createdAt else now,
            updatedAt = now
        )
        // Both keys are always written, even when empty, so read can find "headers" and "env" in
        // any blob that decrypts.
        val secret = buildJsonObject {
            putJsonObject("headers") { rec.headers.forEach { (k, v) -> put(k, v) } }
            putJsonObject("env") { rec.env.forEach { (k, v) -> put(k, v) } }
        }.toString()

        val conn = db.getConnection(null)
        // Auto-commit is turned off so the DELETE and INSERT are committed as one unit. The
        // earlier setting is put back at 142 before the connection goes back to the provider.
        val prevAutoCommit = conn.autoCommit
        try {
            conn.autoCommit = false
            // INSERT OR REPLACE: 기존 레코드 삭제 후 삽입
            conn.prepareStatement("DELETE FROM mcp_servers WHERE server_id = ?").use { ps ->
                ps.setString(1, id)
                ps.executeUpdate()
            }
            // There are 24 columns and 24 placeholders. The setter calls below must follow this
            // column order exactly, because i just counts up from 1.
            conn.prepareStatement("""
                INSERT INTO mcp_servers (server_id, scope, owner_user_id, project_id, name, transport, url, command, args_json,
                  secret_data, working_dir, enabled, auth_type, catalog_id, era, protocol_version, server_info, tools_json,
                  tools_updated_at, last_status, last_error, created_at, updated_at, tool_policy_json)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """).use { ps ->
                var i = 1
                ps.setString(i++, id)
                ps.setString(i++, rec.scope)
                // setObject is used for the nullable Long columns, so a null field is stored as
                // SQL NULL instead of 0.
                ps.setObject(i++, rec.ownerUserId)
                ps.setObject(i++, rec.projectId)
                ps.setString(i++, rec.name)
                // The enum is stored by its name, and read turns it back with valueOf. Renaming a
                // constant makes existing rows fail to load.
                ps.setString(i++, rec.transport.name)
                ps.setString(i++, rec.url)
                ps.setString(i++, rec.command)
                ps.setString(i++, JsonArray(rec.args.map { JsonPrimitive(it) }).toString())
                ps.setString(i++, AesEncryption.encrypt(secret))
                ps.setString(i++, rec.workingDir)
                ps.setBoolean(i++, rec.enabled)
                ps.setString(i++, rec.authType)
                ps.setString(i++, rec.catalogId)
                ps.setString(i++, rec.era)
                ps.setString(i++, rec.protocolVersion)
                ps.setString(i++, rec.serverInfo)
                ps.setString(i++, rec.toolsJson)
                ps.setObject(i++, rec.toolsUpdatedAt)
                ps.setString(i++, rec.lastStatus)
                ps.setString(i++, rec.lastError)
                ps.setLong(i++, rec.createdAt)
                ps.setLong(i++, rec.updatedAt)
                // An empty policy is stored as NULL. read maps both NULL and bad JSON back to an
                // empty map.
                ps.setString(i++, if (rec.toolPolicy.isEmpty()) null
                    else buildJsonObject { rec.toolPolicy.forEach { (k, v) -> put(k, v) } }.toString())
                ps.executeUpdate()
            }
            conn.commit()
        } catch (e: Exception) {
            // Rolls back so a DELETE already done is undone and the old row stays. The exception
            // is then rethrown to the caller.
            conn.rollback()
            throw e
        } finally {
            conn.autoCommit = prevAutoCommit
            db.releaseConnection(conn)
        }
        return rec
    }

    /**
     * server_id is the primary key, so the query returns at most one row. Null means no record has
     * that id.
     */
    fun get(serverId: String): McpServerRecord? = query(
        "SELECT * FROM mcp_servers WHERE server_id = ?",
        { it.setString(1, serverId) }
    ).firstOrNull()

    /**
     * Returns the user's own USER rows, the PROJECT rows for the given project, and every SYSTEM
     * row, oldest first. When projectId is null, project_id = NULL is never true in SQL, so no
     * PROJECT rows are included.
     */
    fun listForUser(userId: Long, projectId: Long?): List<McpServerRecord> = query(
        """SELECT * FROM mcp_servers WHERE (scope = 'USER' AND owner_user_id = ?)
                 OR (scope = 'PROJECT' AND project_id = ?) OR scope = 'SYSTEM' ORDER BY created_at""",
        { ps -> ps.setLong(1, userId); ps.setObject(2, projectId) }
    )

    /**
     * The bind lambda is empty because the SQL has no parameters.
     */
    fun listAll(): List<McpServerRecord> = query("SELECT * FROM mcp_servers ORDER BY created_at") { }

    fun delete(serverId: String): Boolean {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("DELETE FROM mcp_servers WHERE server_id = ?").use { ps ->
                ps.setString(1, serverId)
                // Returns true only when a row was actually removed, so an unknown id gives false.
                return ps.executeUpdate() > 0
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * All rows are read into a list before the connection is released. Returning inside the use
     * blocks closes the ResultSet and the statement before the finally block runs.
     */
    private fun query(sql: String, bind: (PreparedStatement) -> Unit): List<McpServerRecord> {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(sql).use { ps ->
                bind(ps)
                ps.executeQuery().use { rs ->
                    val out = mutableListOf<McpServerRecord>()
                    while (rs.next()) out.add(read(rs))
                    return out
                }
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    private fun read(rs: ResultSet): McpServerRecord {
        // If decryption or JSON parsing fails, secret becomes null, and headers and env are then
        // read as empty maps instead of throwing.
        val secret = rs.getString("secret_data")
            ?.let { runCatching { Json.parseToJsonElement(AesEncryption.decrypt(it)).jsonObject }.getOrNull() }
        val argsJson = rs.getString("args_json")
        val args = argsJson?.let { j ->
            runCatching { Json.parseToJsonElement(j).jsonArray.map { a -> a.jsonPrimitive.content } }.getOrNull()
        } ?: emptyList()
        return McpServerRecord(
            serverId = rs.getString("server_id"),
            scope = rs.getString("scope"),
            ownerUserId = rs.getObject("owner_user_id")?.let { (it as Number).toLong() },
            projectId = rs.getObject("project_id")?.let { (it as Number).toLong() },
            name = rs.getString("name"),
            transport = io.soltemex.mcp.McpTransportType.valueOf(rs.getString("transport")),
            url = rs.getString("url"),
            command = rs.getString("command"),
            args = args,
            headers = (secret?.get("headers") as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
            env = (secret?.get("env") as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
            workingDir = rs.getString("working_dir"),
            enabled = rs.getBoolean("enabled"),
            authType = rs.getString("auth_type"),
            catalogId = rs.getString("catalog_id"),
            era = rs.getString("era"),
            protocolVersion = rs.getString("protocol_version"),
            serverInfo = rs.getString("server_info"),
            toolsJson = rs.getString("tools_json"),
            toolsUpdatedAt = rs.getObject("tools_updated_at")?.let { (it as Number).toLong() },
            lastStatus = rs.getString("last_status"),
            lastError = rs.getString("last_error"),
            createdAt = rs.getLong("created_at"),
            updatedAt = rs.getLong("updated_at"),
            toolPolicy = rs.getString("tool_policy_json")?.let { p ->
                runCatching { Json.parseToJsonElement(p).jsonObject.mapValues { it.value.jsonPrimitive.content } }.getOrNull()
            } ?: emptyMap()
        )
    }
}
