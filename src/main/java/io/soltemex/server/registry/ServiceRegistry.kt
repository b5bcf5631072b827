package io.soltemex.server.registry

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.mcp.JdbcMcpCatalogStore
import io.soltemex.mcp.JdbcMcpServerStore
import io.soltemex.mcp.McpClientManager
import io.soltemex.mcp.McpOAuthClient
import io.soltemex.mcp.McpRegistrySync
import io.soltemex.platform.crypto.AesEncryption
import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.server.config.HikariConnectionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The program's composition root: creates the stores, managers, providers and background jobs at
 * start and hands them to the routes and services. `SoltemexRegistry` is the other name callers use.
 */
object ServiceRegistry {
    val instance: ServiceRegistry get() = this

    fun get(): ServiceRegistry = this

    // ── platform: database, metadata store, encryption, credentials, platform store, sessions ──

    // ── execution: LLM providers, executors, gates, hazard guards, sandbox ──

    // ── governor: conversational governor, AI sessions ──

    // ── hlw: workflows, runner, scheduler, blueprints, inlets ──

    // ── knowledge, memory, DACS, audit, web sources ──

    // ── documents: AIA, templates, gallery ──

    // ── mcp ──

    /**
     * The platform database the MCP tables live in (`SOLTEMEX_PLATFORM_DB_URL`, `SOLTEMEX_DB_USER`,
     * `SOLTEMEX_DB_PASSWORD`), with the credential key set up for the stores' secrets; null when
     * no URL is set or the database can't be reached, and the MCP routes then answer not configured.
     */
    private val mcpDb: DbConnectionProvider? by lazy {
        val url = System.getenv("SOLTEMEX_PLATFORM_DB_URL")?.takeIf { it.isNotBlank() } ?: return@lazy null
        runCatching {
            HikariConnectionProvider(url, System.getenv("SOLTEMEX_DB_USER"), System.getenv("SOLTEMEX_DB_PASSWORD"),
                maxPoolSize = 4, minimumIdle = 0).also { db ->
                if (!AesEncryption.isAvailable()) {
                    AesEncryption.init(System.getenv("SOLTEMEX_ENCRYPTION_KEY") ?: JdbcMetaStore(db).getOrCreateEncryptionKey())
                }
            }
        }.onFailure { println("[MCP] platform database unavailable: ${it.message}") }.getOrNull()
    }

    /** Registered MCP servers (`mcp_servers`). */
    val mcpServerStore: JdbcMcpServerStore? by lazy { mcpDb?.let { JdbcMcpServerStore(it) } }

    /** MCP OAuth (discovery, client registration, PKCE, per-user tokens in `mcp_oauth_*`). */
    val mcpOAuthClient: McpOAuthClient? by lazy { mcpDb?.let { McpOAuthClient(it) } }

    /**
     * The MCP client pool; a remote OAuth server is reached with the calling user's token.
     */
    val mcpClientManager: McpClientManager? by lazy {
        mcpServerStore?.let { store ->
            McpClientManager(store).apply {
                tokenProvider = { record, userId ->
                    suspend {
                        if (record.authType == "OAUTH" && userId != null) {
                            mcpOAuthClient?.accessToken(record.serverId, userId)
                        } else null
                    }
                }
            }
        }
    }

    /** The MCP server catalog (`mcp_catalog`, `mcp_catalog_meta`). */
    val mcpCatalogStore: JdbcMcpCatalogStore? by lazy { mcpDb?.let { JdbcMcpCatalogStore(it) } }

    /** Syncs the catalog with the public MCP registry (`/mcp/registry/sync` and the hourly run). */
    val registrySync: McpRegistrySync? by lazy { mcpCatalogStore?.let { McpRegistrySync(it) } }

    init {
        // The catalog sync starts with the registry: the curated list is loaded once, then the
        // registry is synced whenever the last sync is an hour old. The database is reached off
        // the starting thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val sync = registrySync ?: return@launch
            runCatching { sync.loadCurated() }
            while (isActive) {
                sync.syncIfStale()
                delay(3_600_000L)
            }
        }
    }

    // ── plug-ins and messaging ──

    // ── system, admin, terminal, jobs, schedules ──
}

/** The A-side name of [ServiceRegistry]. */
typealias SoltemexRegistry = ServiceRegistry
