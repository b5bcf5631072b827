/*
 * Opens JDBC connections to external databases on demand, optionally through a JSch SSH local
 * port-forward, and keeps them in a map under generated ids so later calls can reuse the same
 * connection. connect checks the driver and, for server databases, the database name, opens any
 * tunnel, builds the JDBC URL from a per-driver pattern and registers an OpenConnection. The
 * metadata and query methods each resolve the id through requireConnection, which refreshes the
 * idle timestamp. A daemon thread started in init sweeps the map once a minute and closes entries
 * idle longer than ten minutes, while disconnect removes one on request. Metadata reads swallow
 * most driver errors, and executeQuery screens the text with a DDL regex, classifies it by first
 * word and returns rows, counts or errors inside a DbQueryResponse.
 */
package io.soltemex.server.service

import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import io.soltemex.server.routes.DbColumnInfo
import io.soltemex.server.routes.DbColumnMeta
import io.soltemex.server.routes.DbConnectRequest
import io.soltemex.server.routes.DbConnectResponse
import io.soltemex.server.routes.DbQueryRequest
import io.soltemex.server.routes.DbQueryResponse
import io.soltemex.server.routes.DbSchemaInfo
import io.soltemex.server.routes.DbTableInfo
import io.soltemex.server.routes.SshTunnelConfig
import org.slf4j.LoggerFactory
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.DriverManager
import java.sql.SQLException
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Database Explorer Service
 *
 * 외부 JDBC 데이터베이스에 동적으로 연결하여 메타데이터 탐색 + SQL 실행.
 *
 * - DriverManager.getConnection() 직접 사용 (HikariCP 없음)
 * - Connection ID 기반 세션 관리 (UUID)
 * - 10분 idle 타임아웃
 * - DDL 파괴적 쿼리 차단: DROP, TRUNCATE, ALTER, CREATE, RENAME
 */
class DbExplorerService {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * One live entry in the connections map: the JDBC connection, the requested endpoint for
     * logging, a mutable lastUsed stamp read by the idle sweep, and the SSH session when the
     * connection runs through a tunnel.
     */
    data class OpenConnection(
        val connection: Connection,
        val driver: String,
        val host: String,
        val port: Int,
        val database: String,
        var lastUsed: Long = System.currentTimeMillis(),
        val sshSession: Session? = null
    ) {
        // Closes the JDBC connection before dropping the tunnel. If connection.close throws, the
        // finally block still disconnects the SSH session and the exception then reaches the
        // caller.
        fun close() {
            try { connection.close() } finally {
                // Tear down the tunnel last so the DB connection is already closed.
                try { sshSession?.disconnect() } catch (_: Exception) {}
            }
        }

        override fun toString(): String =
            "ConnectionEntry(connection=$connection, driver=$driver, host=$host, port=$port, database=$database, lastUsed=$lastUsed, sshSession=$sshSession)"
    }

    /**
     * Connection record with the same shape as [OpenConnection]; the service itself does not use it.
     */
    data class ConnectionEntry(
        val connection: Connection,
        val driver: String,
        val host: String,
        val port: Int,
        val database: String,
        var lastUsed: Long = System.currentTimeMillis(),
        val sshSession: Session? = null
    ) {
        /**
         * Same close-then-disconnect order as OpenConnection.close, with the same propagation of a
         * failure from connection.close.
         */
        fun closeAll() {
            try { connection.close() } finally {
                try { sshSession?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Keyed by the "conn-" ids from connect. It is shared between request threads and the cleanup
     * thread, so it is a concurrent map.
     */
    private val connections = ConcurrentHashMap<String, OpenConnection>()

    // 백그라운드 idle 연결 정리
    init {
        Thread({
            try {
                while (true) {
                    // The loop sleeps before each sweep, so the first sweep runs a minute after
                    // construction. An idle entry can therefore survive up to about eleven
                    // minutes.
                    Thread.sleep(60_000L)
                    evictIdleConnections()
                }
            } catch (_: InterruptedException) {
                // Interrupting the thread ends the cleanup loop.
            }
        }, "db-explorer-cleanup").apply {
            // As a daemon, the sweeper does not keep the JVM alive. Each service instance starts
            // its own thread.
            isDaemon = true
            start()
        }
    }

    private fun evictIdleConnections() {
        val now = System.currentTimeMillis()
        // An entry is idle when more than idleTimeoutMs has passed since lastUsed. For example,
        // lastUsed 11 minutes ago gives 660,000 > 600,000, so it is closed; one used 9 minutes ago
        // stays.
        val idle = connections.entries.filter { now - it.value.lastUsed > idleTimeoutMs }
        for ((id, conn) in idle) {
            // The entry is removed whether close succeeds or throws, so a failing close never
            // leaves a dead entry to be retried each minute.
            try {
                conn.close()
                connections.remove(id)
                logger.info("[DbExplorer] Idle connection closed: $id")
            } catch (e: Exception) {
                logger.warn("[DbExplorer] Error closing idle connection $id: ${e.message}")
                connections.remove(id)
            }
        }
    }

    /**
     * 연결된 Connection 가져오기 (idle 타임스탬프 갱신)
     */
    private fun requireConnection(connectionId: String): Connection {
        // An unknown or already evicted id raises IllegalArgumentException, which tells the caller
        // to connect first.
        val conn = connections[connectionId]
            ?: throw IllegalArgumentException("Connection not found: $connectionId. Please connect first.")
        // The stamp is refreshed before the closed check, so even a call that then fails counts as
        // use.
        conn.lastUsed = System.currentTimeMillis()
        if (conn.connection.isClosed) {
            // A connection the driver reports as closed is dropped from the map, and the caller
            // has to connect again to get a new id.
            connections.remove(connectionId)
            throw IllegalStateException("Connection $connectionId is closed. Please reconnect.")
        }
        return conn.connection
    }

    companion object {
        /**
         * 드라이버 클래스 이름 매핑
         */
        data class DriverConfig(
            val className: String,
            val urlPattern: String
        )

        /**
         * Keys are lowercase and matched against the lowercased request driver. mapOf keeps
         * insertion order, so supportedDrivers lists them in this order. Server patterns take
         * host, port and database; the sqlite and h2 patterns take only the database string.
         * mariadb reuses the MySQL class and URL.
         */
        private val drivers = mapOf(
            "mysql" to DriverConfig(
                "com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://%s:%d/%s?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            ),
            "mariadb" to DriverConfig(
                "com.mysql.cj.jdbc.Driver",
                "jdbc:mysql://%s:%d/%s?allowPublicKeyRetrieval=true&serverTimezone=UTC"
            ),
            "postgresql" to DriverConfig(
                "org.postgresql.Driver",
                "jdbc:postgresql://%s:%d/%s"
            ),
            "oracle" to DriverConfig(
                "oracle.jdbc.OracleDriver",
                "jdbc:oracle:thin:@%s:%d:%s"
            ),
            "sqlserver" to DriverConfig(
                "com.microsoft.sqlserver.jdbc.SQLServerDriver",
                "jdbc:sqlserver://%s:%d;databaseName=%s;encrypt=false"
            ),
            "sqlite" to DriverConfig(
                "org.sqlite.JDBC",
                "jdbc:sqlite:%s"
            ),
            "h2" to DriverConfig(
                "org.h2.Driver",
                "jdbc:h2:%s"
            )
        )

        /**
         * 10 × 60 × 1000 = 600,000 ms.
         */
        private const val idleTimeoutMs = 10 * 60 * 1000L // 10분

        /** The driver names [connect] accepts. */
        fun supportedDrivers(): List<String> = drivers.keys.toList()

        /** DDL 파괴적 쿼리 패턴 */
        private val ddlPattern = Regex(
            """(?:^|;)\s*(?:/\*[\s\S]*?\*/\s*)*(DROP|TRUNCATE|ALTER|CREATE|RENAME)\s""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        )
    }

    // ================================================================
    //  Connect / Disconnect
    // ================================================================

    fun connect(request: DbConnectRequest): DbConnectResponse {
        val start = System.currentTimeMillis()

        // The lookup is case-insensitive, so "MySQL" and "mysql" resolve to the same entry.
        val driverConfig = drivers[request.driver.lowercase()]
            ?: throw IllegalArgumentException(
                "Unsupported driver: ${request.driver}. Supported: ${drivers.keys}"
            )

        // 드라이버 클래스 체크
        try {
            // Loading the class registers the driver with DriverManager. A driver missing from the
            // classpath becomes IllegalStateException before any network work starts.
            Class.forName(driverConfig.className)
        } catch (e: ClassNotFoundException) {
            throw IllegalStateException(
                "JDBC driver not found: ${driverConfig.className}. " +
                "Add the dependency to build.gradle.kts"
            )
        }

        // Driver types for which SSH tunneling makes no sense (local file, no host).
        val isFileDriver = request.driver.lowercase() in setOf("sqlite", "h2")
        // An ssh block whose enabled flag is false is treated exactly like no block.
        val ssh = request.ssh?.takeIf { it.enabled }
        if (ssh != null && isFileDriver) {
            throw IllegalArgumentException(
                "SSH tunnel is not used for file databases (${request.driver}) — turn SSH off"
            )
        }
        // A server database goes into the URL as is, so it may only be a name, not URL options.
        if (!isFileDriver && !request.database.matches(Regex("""[\p{L}\p{N}_$.-]*"""))) {
            // For example, "app_db" and "sales-2.main" pass, while "shop?user=root" fails on the
            // question mark. An empty name also passes, because the pattern allows zero
            // characters.
            throw IllegalArgumentException("Invalid database name: ${request.database}")
        }

        // Open the SSH session + local port-forward first if requested. The DB then
        // connects to the forwarded 127.0.0.1:<localPort> instead of the remote host.
        var tunnel: Session? = null
        val connectHost: String
        val connectPort: Int
        if (ssh != null) {
            // Login failures from openSshSession propagate directly, and no tunnel exists yet to
            // clean up.
            tunnel = openSshSession(ssh)
            try {
                connectHost = "127.0.0.1"
                connectPort = tunnel.setPortForwardingL(
                    "127.0.0.1", 0, request.host, request.port
                )
            } catch (e: Exception) {
                // The session is disconnected before rethrowing, so a failed forward leaves no SSH
                // login behind.
                tunnel.disconnect()
                throw IllegalStateException(
                    "SSH tunnel to ${request.host}:${request.port} failed: ${e.message}"
                )
            }
        } else {
            connectHost = request.host
            connectPort = request.port
        }

        // URL 생성
        val jdbcUrl = when (request.driver.lowercase()) {
            "sqlite", "h2" -> {
                // File drivers use the database string as the location, and host, port and tunnel
                // are ignored. For example, "/data/app.db" gives jdbc:sqlite:/data/app.db.
                String.format(driverConfig.urlPattern, request.database)
            }
            else -> {
                String.format(
                    driverConfig.urlPattern,
                    connectHost,
                    connectPort,
                    request.database
                )
            }
        }

        // 연결
        val props = Properties()
        // Blank credentials are left out of the properties entirely rather than sent as empty
        // strings.
        if (request.username.isNotBlank()) props["user"] = request.username
        if (request.password.isNotBlank()) props["password"] = request.password

        val jdbcConn = try {
            DriverManager.getConnection(jdbcUrl, props).also {
                // isValid probes the new connection with a 5-second timeout. Only an SQLException
                // from it or from getConnection reaches the catch below.
                it.isValid(5) // 연결 검증
            }
        } catch (e: SQLException) {
            // Don't leave the tunnel (and its local port) open on a failed connect.
            tunnel?.disconnect()
            // When a tunnel was used, the message gets a "(through SSH <host>) " prefix so the
            // failing hop can be told apart.
            val viaSsh = ssh?.let { "(through SSH ${it.host}) " } ?: ""
            throw IllegalStateException("${viaSsh}${e.message}")
        }

        // 메타데이터에서 DB 제품명 추출
        val dbName = try {
            val meta = jdbcConn.metaData
            "${meta.databaseProductName} ${meta.databaseProductVersion}"
        } catch (_: Exception) {
            "Unknown"
        }

        // Only the first 8 characters of the UUID are kept, giving ids such as "conn-1b9e4c07".
        val connectionId = "conn-${UUID.randomUUID().toString().take(8)}"
        connections[connectionId] = OpenConnection(
            connection = jdbcConn,
            driver = request.driver,
            host = request.host,
            port = request.port,
            database = request.database,
            sshSession = tunnel
        )

        val elapsed = System.currentTimeMillis() - start

        val viaSsh = ssh?.let { " via SSH ${it.username}@${it.host}:${it.port}" } ?: ""
        logger.info("[DbExplorer] Connected: $connectionId → ${request.driver}://${request.host}:${request.port}/${request.database}$viaSsh (${elapsed}ms)")

        return DbConnectResponse(
            connId = connectionId,
            serverVersion = dbName,
            elapsed = elapsed
        )
    }

    /**
     * Open an authenticated SSH session. Password auth by default, or publickey when an
     * unencrypted OpenSSH/PEM private key is supplied. No passphrase is used. The caller
     * uses the returned Session to set up local port-forwarding.
     */
    private fun openSshSession(ssh: SshTunnelConfig): Session {
        // Host and username are mandatory, but an empty password is allowed and sent as "".
        if (ssh.host.isBlank() || ssh.username.isBlank()) {
            throw IllegalArgumentException("SSH host and username are required")
        }
        val jsch = JSch()
        // Any authType other than "key", ignoring case, falls through to password authentication.
        val useKey = ssh.authType.equals("key", ignoreCase = true)
        if (useKey) {
            val key = ssh.privateKey
            if (key.isNullOrBlank()) throw IllegalArgumentException("SSH private key is empty")
            try {
                // The key is parsed from the trimmed text bytes. A parse failure becomes
                // IllegalArgumentException and no session is created.
                jsch.addIdentity(
                    "db-explorer",
                    key.trim().toByteArray(Charsets.UTF_8),
                    null, // public key derived from the private blob
                    null  // no passphrase
                )
            } catch (e: Exception) {
                throw IllegalArgumentException("SSH private key could not be read (OpenSSH/PEM, no passphrase): ${e.message}")
            }
        }
        val session = jsch.getSession(ssh.username, ssh.host, ssh.port)
        if (!useKey) session.setPassword(ssh.password ?: "")
        // Accept any host key.
        session.setConfig("StrictHostKeyChecking", "no")
        // Key auth uses publickey only; password auth also allows keyboard-interactive.
        session.setConfig(
            "PreferredAuthentications",
            if (useKey) "publickey" else "password,keyboard-interactive"
        )
        // JSch sends a keepalive every 30 seconds, which keeps an idle tunnel open while the DB
        // entry waits for the sweep.
        session.serverAliveInterval = 30_000
        try {
            session.connect(15_000) // 15s connect timeout
        } catch (e: Exception) {
            throw IllegalStateException(
                "SSH login to ${ssh.username}@${ssh.host}:${ssh.port} failed — ${e.message}"
            )
        }
        // Record the server's host-key fingerprint so it is visible in server logs
        // even though any key is accepted.
        val fp = runCatching { session.hostKey.getFingerPrint(jsch) }.getOrNull()
        // fp is null when the host key or its fingerprint cannot be read, and the log then shows
        // "null".
        logger.info("[DbExplorer] SSH connected {}@{}:{} host key {}", ssh.username, ssh.host, ssh.port, fp)
        return session
    }

    fun disconnect(connectionId: String): Boolean {
        // The entry is removed before closing, so a second call or an unknown id returns false. A
        // close that throws still leaves the entry removed, but reports false.
        val conn = connections.remove(connectionId) ?: return false
        return try {
            conn.close()
            logger.info("[DbExplorer] Disconnected: $connectionId")
            true
        } catch (e: Exception) {
            logger.warn("[DbExplorer] Error closing connection $connectionId: ${e.message}")
            false
        }
    }

    // ================================================================
    //  Metadata: Schemas
    // ================================================================

    fun listSchemas(connectionId: String): List<DbSchemaInfo> {
        val conn = requireConnection(connectionId)
        val meta = conn.metaData
        val schemas = mutableListOf<DbSchemaInfo>()

        // Strategy: schemas가 지원되면 스키마 목록, 안 되면 catalog/database 목록
        val supportsSchemas = runCatching { meta.supportsSchemasInTableDefinitions() }.getOrDefault(false)

        // A driver that throws from supportsSchemasInTableDefinitions is treated as schema-less
        // and takes the catalog branch.
        if (supportsSchemas) {
            // One current catalog is stamped on every schema entry. It is null when the driver
            // throws.
            val currentCatalog = runCatching { conn.catalog }.getOrNull()
            try {
                // Any metadata error ends the scan silently and keeps the entries already added.
                // The empty-list fallback below then covers a total failure.
                meta.schemas.use { rs ->
                    while (rs.next()) {
                        val schemaName = rs.getString("TABLE_SCHEM") ?: continue
                        // 시스템 스키마 필터링
                        val lower = schemaName.lowercase()
                        // For example, "pg_catalog", "pg_toast" and "db_owner" are skipped, while
                        // "public" is kept.
                        if (lower in setOf("information_schema", "sys") || lower.startsWith("pg_") || lower.startsWith("db_") || lower == "guest") continue
                        // Each listed schema costs one extra getTables round trip to count its
                        // tables.
                        val tableCount = countTables(meta, currentCatalog, schemaName)
                        schemas.add(DbSchemaInfo(
                            catalog = currentCatalog,
                            schema = schemaName,
                            tableCount = tableCount
                        ))
                    }
                }
            } catch (_: Exception) {}
        } else {
            // MySQL 계열: catalog = database
            try {
                meta.catalogs.use { rs ->
                    while (rs.next()) {
                        val catName = rs.getString("TABLE_CAT") ?: continue
                        // The catalog filter is exact-match after lowercasing, so only these four
                        // names are hidden.
                        if (catName.lowercase() in setOf("information_schema", "performance_schema", "mysql", "sys")) continue
                        val tableCount = countTables(meta, catName, null)
                        schemas.add(DbSchemaInfo(
                            catalog = catName,
                            schema = null,
                            tableCount = tableCount
                        ))
                    }
                }
            } catch (_: Exception) {}
        }

        // 옵션이 하나도 없으면 현재 연결된 DB를 기본값으로
        if (schemas.isEmpty()) {
            // The fallback uses the database string from the connect request; for file drivers
            // that is the file path. Its count may come back as 0 when the driver rejects it as a
            // catalog.
            val currentDb = connections[connectionId]!!.database
            schemas.add(DbSchemaInfo(
                catalog = currentDb,
                schema = null,
                tableCount = countTables(meta, currentDb, null)
            ))
        }

        return schemas
    }

    // ================================================================
    //  Metadata: Tables
    // ================================================================

    fun listTables(connectionId: String, catalog: String?, schema: String?): List<DbTableInfo> {
        val conn = requireConnection(connectionId)
        val meta = conn.metaData
        val tables = mutableListOf<DbTableInfo>()

        // Under JDBC, null catalog or schema arguments do not narrow the search, and "%" matches
        // every table name.
        val rs = meta.getTables(catalog, schema, "%", arrayOf("TABLE", "VIEW"))
        rs.use {
            while (rs.next()) {
                tables.add(DbTableInfo(
                    name = rs.getString("TABLE_NAME"),
                    type = rs.getString("TABLE_TYPE"),
                    catalog = try { rs.getString("TABLE_CAT") } catch (_: Exception) { null },
                    schema = try { rs.getString("TABLE_SCHEM") } catch (_: Exception) { null },
                    comment = try { rs.getString("REMARKS") } catch (_: Exception) { null }
                ))
            }
        }

        // Entries are sorted by type, then name. "TABLE" sorts before "VIEW", so [VIEW a, TABLE z,
        // TABLE b] becomes TABLE b, TABLE z, VIEW a.
        return tables.sortedWith(compareBy({ it.type }, { it.name }))
    }

    // ================================================================
    //  Metadata: Columns
    // ================================================================

    fun listColumns(
        connectionId: String,
        catalog: String?,
        schema: String?,
        table: String
    ): List<DbColumnInfo> {
        val conn = requireConnection(connectionId)
        val meta = conn.metaData

        // Primary keys 수집
        val pkSet = mutableSetOf<String>()
        // A failure here only leaves pkSet empty, so no column is flagged as primary key and the
        // column listing still proceeds.
        try {
            meta.getPrimaryKeys(catalog, schema, table).use { pks ->
                while (pks.next()) {
                    pkSet.add(pks.getString("COLUMN_NAME"))
                }
            }
        } catch (_: Exception) {}

        // Foreign keys 수집
        val fkMap = mutableMapOf<String, String>()
        try {
            meta.getImportedKeys(catalog, schema, table).use { fks ->
                while (fks.next()) {
                    val col = fks.getString("FKCOLUMN_NAME")
                    val refTable = fks.getString("PKTABLE_NAME")
                    val refCol = fks.getString("PKCOLUMN_NAME")
                    // The key is the local column. In a composite key, each column maps to its own
                    // referenced column, for example order_id → orders.id. A column in two foreign
                    // keys keeps the last row read.
                    fkMap[col!!] = "$refTable.$refCol"
                }
            }
        } catch (_: Exception) {}

        val columns = mutableListOf<DbColumnInfo>()
        // Unlike the key lookups, errors from getColumns are not caught and reach the caller.
        val rs = meta.getColumns(catalog, schema, table, "%")
        rs.use {
            while (rs.next()) {
                val colName = rs.getString("COLUMN_NAME")
                columns.add(DbColumnInfo(
                    name = colName,
                    type = rs.getString("TYPE_NAME"),
                    size = rs.getInt("COLUMN_SIZE"),
                    decimalDigits = runCatching { rs.getInt("DECIMAL_DIGITS").let { if (rs.wasNull()) null else it } }.getOrNull(),
                    nullable = rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable,
                    primaryKey = colName in pkSet,
                    foreignKey = fkMap[colName],
                    defaultValue = rs.getString("COLUMN_DEF"),
                    remarks = try { rs.getString("REMARKS") } catch (_: Exception) { null }
                ))
            }
        }

        return columns
    }

    // ================================================================
    //  SQL Execution
    // ================================================================

    fun executeQuery(connectionId: String, request: DbQueryRequest): DbQueryResponse {
        val conn = requireConnection(connectionId)
        val startTime = System.currentTimeMillis()

        // SQL 정리
        val sql = request.sql.trim()
        // The text was already trimmed, so whitespace-only input also lands here and never reaches
        // the driver.
        if (sql.isBlank()) {
            return DbQueryResponse(
                queryType = "EMPTY",
                error = "SQL is empty"
            )
        }

        // DDL 파괴적 쿼리 차단
        if (ddlPattern.containsMatchIn(sql)) {
            return DbQueryResponse(
                queryType = "DDL",
                error = "DDL statements (DROP, TRUNCATE, ALTER, CREATE, RENAME) are blocked for safety"
            )
        }

        // Catalog (DB) 변경
        if (request.catalog != null) {
            // A rejected catalog is ignored and the query runs against whatever catalog is
            // current. An accepted one stays set on the stored connection for later calls with
            // this id.
            try { conn.catalog = request.catalog } catch (_: Exception) {}
        }

        val queryType = classifyStatement(sql)

        // Only SQLException becomes an error response; other exceptions propagate. The statement
        // is closed by use even on the early return.
        try {
            // queryTimeout is in seconds, and under JDBC a value of 0 means no limit.
            conn.createStatement().use { stmt ->
                stmt.queryTimeout = request.timeout

                // Statements classed as INSERT, UPDATE, DELETE or OTHER all run through
                // executeUpdate, and the response carries its update count instead of rows.
                return if (queryType == "SELECT") {
                    // SELECT 쿼리
                    stmt.maxRows = request.maxRows + 1 // over-fetch for hasMore detection

                    // With maxRows 100, the driver may return 101 rows. The loop keeps 100, and
                    // the extra next() that finds row 101 sets truncated to true. totalRows counts
                    // only the returned rows.
                    stmt.executeQuery(sql).use { rs ->
                        val meta = rs.metaData
                        val colCount = meta.columnCount

                        // Labels come from getColumnLabel, so column aliases appear as written.
                        // Display sizes are capped at 500.
                        val columns = (1..colCount).map { i ->
                            DbColumnMeta(
                                name = meta.getColumnLabel(i),
                                typeName = meta.getColumnTypeName(i),
                                displaySize = meta.getColumnDisplaySize(i).coerceAtMost(500)
                            )
                        }

                        val rows = mutableListOf<List<String?>>()
                        var rowCount = 0
                        while (rowCount < request.maxRows && rs.next()) {
                            // Every value is read through getString, and SQL NULL stays null in
                            // the row.
                            val row = (1..colCount).map { i ->
                                rs.getString(i) // 모든 값을 String으로 변환
                            }
                            rows.add(row)
                            rowCount++
                        }

                        // hasMore 감지
                        val hasMore = try { rs.next() } catch (_: Exception) { false }

                        val elapsed = System.currentTimeMillis() - startTime

                        DbQueryResponse(
                            queryType = queryType,
                            columns = columns,
                            rows = rows,
                            totalRows = rowCount,
                            elapsed = elapsed,
                            truncated = hasMore
                        )
                    }
                } else {
                    // DML / DDL (non-blocked)
                    val affected = stmt.executeUpdate(sql)
                    val elapsed = System.currentTimeMillis() - startTime

                    DbQueryResponse(
                        queryType = queryType,
                        affectedRows = affected,
                        elapsed = elapsed
                    )
                }
            }
        } catch (e: SQLException) {
            val elapsed = System.currentTimeMillis() - startTime
            // errorCode is the vendor-specific code from the driver, and no columns or rows are
            // included.
            return DbQueryResponse(
                queryType = queryType,
                elapsed = elapsed,
                error = "SQL Error [${e.errorCode}]: ${e.message}"
            )
        }
    }

    // ================================================================
    //  Helpers
    // ================================================================

    private fun countTables(meta: DatabaseMetaData, catalog: String?, schema: String?): Int {
        // Tables are counted by walking the whole result set. Any exception yields 0, so a failed
        // count looks the same as an empty schema.
        return try {
            var count = 0
            meta.getTables(catalog, schema, "%", arrayOf("TABLE", "VIEW")).use { rs ->
                while (rs.next()) count++
            }
            count
        } catch (_: Exception) {
            0
        }
    }

    private fun classifyStatement(sql: String): String {
        // Only the first whitespace-separated token is upper-cased and compared. For example,
        // "explain select 1" gives "EXPLAIN" → "SELECT", while "(SELECT 1)" gives "(SELECT" →
        // "OTHER".
        val firstWord = sql.trimStart().split(Regex("""\s+"""), limit = 2).firstOrNull()?.uppercase() ?: ""
        return when (firstWord) {
            "SELECT", "SHOW", "DESCRIBE", "DESC", "EXPLAIN" -> "SELECT"
            "INSERT" -> "INSERT"
            "UPDATE" -> "UPDATE"
            "DELETE" -> "DELETE"
            else -> "OTHER"
        }
    }
}
