/*
 * Caches live MCP client connections keyed per server, or per server and user for OAuth servers,
 * and runs tool listing, connection tests and tool calls through them. getClient builds and
 * connects clients under a per-key mutex, and callTool wraps each call in an in-use counter with a
 * last-used timestamp. A daemon thread calls reapIdle once a minute and closes idle stdio clients
 * using those same maps. Test results, including tool snapshots and auth or error status, are
 * saved back to the store, and listTools reads that saved snapshot first.
 */
package io.soltemex.mcp

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class McpClientManager(private val registry: JdbcMcpServerStore) {

    /**
     * Live clients by connectionKey, so an OAuth server can hold one entry per user while other
     * servers hold one shared entry.
     */
    private val clients = ConcurrentHashMap<String, McpClient>()
    /**
     * One mutex per connection key, so concurrent getClient calls for the same key cannot each
     * create and connect a client.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    // 레코드·사용자별 액세스 토큰 공급 콜백. (record, userId) → suspend 토큰 fetcher 를 만들어
    // transport 에 넘긴다. 미설정(null)이면 토큰 없이 연결한다.
    var tokenProvider: ((ServerRecord, Long?) -> suspend () -> String?)? = null

    // 로컬(stdio) MCP 서버 실행 허용 정책. 레코드별로 실행 허용 여부를 판정한다.
    // 기본값은 항상 true (정책 미설정 → stdio 실행 허용).
    var stdioAllowed: (ServerRecord) -> Boolean = { true }

    /**
     * Time each key was last connected or finished a call, which reapIdle compares against
     * idleTimeoutMs.
     */
    private val lastUsedMs = ConcurrentHashMap<String, Long>()
    /**
     * Number of callTool invocations running on each key; reapIdle skips a key while this is above
     * zero.
     */
    private val inUseCounts = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * Minutes from the environment, converted to milliseconds, so the default 10 gives 600000. A
     * value that is not a number falls back to 10, and zero or less turns reaping off.
     */
    var idleTimeoutMs: Long =
        (System.getenv("SOLTEMEX_MCP_IDLE_MINUTES")?.toLongOrNull() ?: 10L) * 60_000L

    val store: JdbcMcpServerStore get() = registry

    init {
        try {
            // Wrapped in try because addShutdownHook throws if JVM shutdown has already begun.
            Runtime.getRuntime().addShutdownHook(Thread({ closeAllQuietly(this) }, "mcp-close-all"))
        } catch (_: Throwable) {
        }
        val reaper = Thread({ runIdleReaper(this) }, "mcp-idle-reaper")
        // As a daemon, the reaper does not keep the JVM running.
        reaper.isDaemon = true
        reaper.start()
    }

    fun reapIdle(now: Long = System.currentTimeMillis()) {
        val timeout = idleTimeoutMs
        if (timeout <= 0L) return
        // Iterates a copied snapshot so entries can be removed during the loop.
        for ((key, client) in clients.entries.toList()) {
            // Only local (stdio) clients, each holding a process, are reaped. Other transports stay
            // cached until closeServer or closeAll.
            if (client.transport !is StdioMcpTransport) continue
            val busy = (inUseCounts[key]?.get() ?: 0) > 0
            if (busy) continue
            // A key with no timestamp counts as used now, so it survives this pass.
            val lastUsed = lastUsedMs[key] ?: now
            if (now - lastUsed < timeout) continue
            // Two-argument remove succeeds only if the same instance is still cached, so a client
            // that getClient has just replaced is not closed here.
            if (clients.remove(key, client)) {
                try {
                    client.close()
                } catch (_: Throwable) {
                }
                lastUsedMs.remove(key)
            }
        }
    }

    private fun lockFor(key: String): Mutex = locks.computeIfAbsent(key) { Mutex() }

    private suspend fun <T> withInUse(record: ServerRecord, userId: Long?, block: suspend () -> T): T {
        val key = connectionKey(record, userId)
        // Increments before the block and decrements in finally, so the count stays balanced even
        // when the block throws; the timestamp is set on completion, so idle time runs from the
        // end of the last call.
        val counter = inUseCounts.computeIfAbsent(key) { AtomicInteger(0) }
        counter.incrementAndGet()
        try {
            return block()
        } finally {
            lastUsedMs[key] = System.currentTimeMillis()
            counter.decrementAndGet()
        }
    }

    private fun createClient(record: ServerRecord, userId: Long?): McpClient {
        val config = record.toConfig()
        val provider = tokenProvider?.invoke(record, userId)
        return McpClient.create(config, provider)
    }

    private fun connectionKey(record: ServerRecord, userId: Long?): String =
        if (record.authType == "OAUTH") "${record.serverId}:${userId ?: 0L}" else record.serverId

    /** Open (or reuse) a connection to [serverId] and return the live client.
     *  OAuth 서버는 [userId] 별로 연결을 분리해 캐시하고, 로컬(stdio) 서버는 [stdioAllowed]
     *  정책을 통과해야 한다. */
    suspend fun getClient(serverId: String, userId: Long? = null): McpClient {
        val record = registry.get(serverId)
            ?: throw McpServerException("MCP server '$serverId' not registered")
        if (record.transport == McpTransportType.STDIO && !stdioAllowed(record)) {
            throw McpServerException(
                "Local (stdio) MCP servers can only be added by an administrator on this server. " +
                    "Use a remote (HTTP) MCP server, or the soltemex desktop app."
            )
        }
        val key = connectionKey(record, userId)
        val mutex = lockFor(key)
        mutex.lock()
        try {
            // A cached stdio client whose process has died is closed and replaced; other
            // transports are always reused.
            val existing = clients[key]
            if (existing != null && isAlive(existing)) return existing
            // stale or never created — make a fresh one
            if (existing != null) {
                try {
                    existing.close()
                } catch (_: Throwable) {
                }
                clients.remove(key)
            }
            val client = createClient(record, userId)
            try {
                // If connect fails, the half-built client is closed and nothing is cached, so the
                // next call starts over.
                client.connect()
            } catch (e: Exception) {
                try {
                    client.close()
                } catch (_: Throwable) {
                }
                throw e
            }
            clients[key] = client
            lastUsedMs[key] = System.currentTimeMillis()
            return client
        } finally {
            mutex.unlock()
        }
    }

    private fun isAlive(client: McpClient): Boolean {
        val transport = client.transport
        return when (transport) {
            is StdioMcpTransport -> transport.isAlive()
            else -> true // other transports are assumed alive
        }
    }

    /** Test a server: connect, handshake, list tools. Persists the result. */
    suspend fun testConnection(serverId: String, userId: Long? = null): TestOutcome {
        val record = registry.get(serverId) ?: return TestOutcome.Failed(null, "MCP server '$serverId' not registered")
        // Drop any cached connection so the test connects from scratch.
        closeServer(serverId)
        return try {
            val client = getClient(serverId, userId)
            val tools = client.listTools()
            val updated = registry.save(
                record.copy(
                    era = client.protocolMode?.name,
                    protocolVersion = client.protocolVersion,
                    serverInfo = client.serverInfo?.toString(),
                    toolsJson = JsonArray(tools.map { it.raw }).toString(),
                    toolsUpdatedAt = System.currentTimeMillis(),
                    lastStatus = "OK",
                    lastError = null
                )
            )
            TestOutcome.Ok(updated, tools)
        } catch (e: McpAuthRequiredException) {
            closeServer(serverId)
            val updated = registry.save(
                record.copy(
                    authType = if (record.authType == "NONE") "OAUTH" else record.authType,
                    lastStatus = "AUTH_REQUIRED",
                    lastError = e.wwwAuthenticate
                )
            )
            TestOutcome.AuthRequired(updated, e.resourceMetadataUrl, e.wwwAuthenticate)
        } catch (e: Exception) {
            // Uses the exception message, then its class name, then "error"; only the stored copy
            // is cut to 2000 characters.
            val msg = e.message ?: e::class.simpleName ?: "error"
            closeServer(serverId)
            val updated = registry.save(record.copy(lastStatus = "ERROR", lastError = msg.take(2000)))
            TestOutcome.Failed(updated, msg)
        }
    }

    /** List tools for a server, preferring the cached snapshot unless [refresh]. */
    suspend fun listTools(serverId: String, refresh: Boolean = false, userId: Long? = null): List<McpTool> {
        val record = registry.get(serverId) ?: return emptyList()
        // Returns the saved snapshot without connecting; otherwise a full testConnection runs,
        // saves the result, and any non-Ok outcome yields an empty list.
        if (!refresh && record.toolsJson != null) return record.tools()
        return when (val out = testConnection(serverId, userId)) {
            is TestOutcome.Ok -> out.tools
            else -> emptyList()
        }
    }

    /** Call a tool on a registered server, retrying once on a fresh connection after [McpServerException].
     *  Raises [McpServerException] if the server is not registered or is disabled. */
    suspend fun callTool(serverId: String, toolName: String, arguments: JsonObject, userId: Long? = null): McpToolResult {
        val record = registry.get(serverId) ?: throw McpServerException("MCP server '$serverId' not registered")
        if (!record.enabled) throw McpServerException("MCP server '$serverId' is disabled")
        return withInUse(record, userId) {
            try {
                val client = getClient(serverId, userId)
                client.callTool(toolName, arguments)
            } catch (e: McpServerException) {
                // Drops every connection of this server, including all per-user ones, before one
                // retry; a second failure propagates to the caller.
                closeServer(serverId)
                getClient(serverId, userId).callTool(toolName, arguments)
            }
        }
    }

    fun closeServer(serverId: String) {
        // Matches the bare id and every "id:user" key, so closing "gh" also closes "gh:7".
        val affected = clients.keys.toList().filter { it == serverId || it.startsWith("$serverId:") }
        for (k in affected) {
            clients.remove(k)?.let {
                try {
                    it.close()
                } catch (_: Throwable) {
                }
            }
        }
    }

    fun closeAll() {
        // Passes each cached key as an id; an "id:user" key matches itself exactly, so each entry
        // is closed.
        for (id in clients.keys.toList()) closeServer(id)
    }

    sealed class TestOutcome {
        data class Ok(val record: ServerRecord, val tools: List<McpTool>) : TestOutcome()
        data class AuthRequired(
            val record: ServerRecord,
            val resourceMetadataUrl: String?,
            val wwwAuthenticate: String?
        ) : TestOutcome()
        /**
         * record is null only when the server was not registered.
         */
        data class Failed(val record: ServerRecord?, val error: String) : TestOutcome()
    }

    companion object {
        private fun closeAllQuietly(manager: McpClientManager) {
            try {
                manager.closeAll()
            } catch (_: Throwable) {
            }
        }

        private fun runIdleReaper(manager: McpClientManager) {
            while (true) {
                try {
                    // Checking once a minute means a client can stay open up to about a minute
                    // past its timeout; an interrupt ends the loop, and other exceptions are
                    // ignored so the reaper keeps running.
                    Thread.sleep(60_000L)
                    manager.reapIdle(System.currentTimeMillis())
                } catch (_: InterruptedException) {
                    return
                } catch (_: Exception) {
                }
            }
        }
    }
}
