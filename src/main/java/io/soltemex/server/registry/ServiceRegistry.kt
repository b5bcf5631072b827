/*
 * Builds and holds the server's shared services in one singleton object. start opens the platform
 * database and its stores, startExecution registers hazard guards and workflow executors, and
 * startBootJobs launches the scheduler, inlets and telemetry once per process. Most other services
 * are lazy properties built at first read from whatever the started fields hold at that moment.
 * Getters over the @Volatile fields throw or answer null until start has run. Workflows live in
 * the database and in an in-memory map that is refilled whenever the platform pool changes, while
 * finished runs are kept only in a bounded in-memory map.
 */
package io.soltemex.server.registry

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.mcp.JdbcMcpCatalogStore
import io.soltemex.mcp.JdbcMcpServerStore
import io.soltemex.mcp.McpClientManager
import io.soltemex.mcp.McpOAuthClient
import io.soltemex.mcp.McpRegistrySync
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.platform.credential.CredentialRepository
import io.soltemex.platform.credential.CredentialStore
import io.soltemex.platform.credential.JdbcCredentialStore
import io.soltemex.platform.crypto.AesEncryption
import io.soltemex.platform.crypto.CryptoKey
import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.platform.model.OAuthAppConfig
import io.soltemex.platform.store.DbSessionStore
import io.soltemex.platform.store.JdbcPlatformStore
import io.soltemex.platform.store.JdbcSessionStore
import io.soltemex.platform.store.PlatformRepository
import io.soltemex.platform.store.PlatformStore
import io.soltemex.platform.store.SessionRepository
import io.soltemex.platform.store.SessionStore
import io.soltemex.plugin.PluginRegistry
import io.soltemex.server.config.HikariConnectionProvider
import io.soltemex.server.config.isDesktop
import io.soltemex.server.background.BackgroundJobs
import io.soltemex.server.background.EvidenceStreamHub
import io.soltemex.server.schedule.BridgeHealthChecker
import io.soltemex.server.schedule.ScheduleCommand2
import io.soltemex.server.schedule.ScheduleRunner
import io.soltemex.server.schedule.ScheduledJobStore2
import io.soltemex.server.schedule.WorkflowScheduler2
import io.soltemex.server.session.SessionManager
import io.soltemex.server.schedule.TelemetryClient
import io.soltemex.server.schedule.TelemetryReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The program's composition root: creates the stores, managers, providers and background jobs at
 * start and hands them to the routes and services. `SoltemexRegistry` is the other name callers use.
 */
object ServiceRegistry {
    /**
     * Returns the object itself; instance and get() are only further names for the singleton.
     */
    val instance: ServiceRegistry get() = this

    fun get(): ServiceRegistry = this

    // ── platform: database, metadata store, encryption, credentials, platform store, sessions ──

    @Volatile private var meta: JdbcMetaStore? = null
    /**
     * Set by start; platformStore and the repository getters answer null until then.
     */
    @Volatile private var platform: JdbcPlatformStore? = null
    /**
     * Set by start; credentialStore and the vault getters answer null until then.
     */
    @Volatile private var credentials: JdbcCredentialStore? = null
    /**
     * The session rows store, set by start and handed to the SessionManager it builds.
     */
    @Volatile private var sessionRows: JdbcSessionStore? = null
    /**
     * Set by start on the same pool as sessionRows; sessionRepository and persistenceStore read
     * it.
     */
    @Volatile private var sessionRepo: DbSessionStore? = null

    /**
     * The connection pool on the database the environment names (`SOLTEMEX_PLATFORM_DB_URL`,
     * `SOLTEMEX_DB_USER`, `SOLTEMEX_DB_PASSWORD`), kept for the life of the process; null when no
     * URL is set or the database can't be reached. It holds the metadata store.
     */
    private val envDb: DbConnectionProvider? by lazy {
        // A missing or blank URL yields null without any attempt to connect, so start then fails
        // with its own message.
        val url = System.getenv("SOLTEMEX_PLATFORM_DB_URL")?.takeIf { it.isNotBlank() } ?: return@lazy null
        // Any failure to build the pool is printed and becomes null. Because this is lazy, it runs
        // once, and its result is kept for the life of the process, even when that result is null.
        runCatching { HikariConnectionProvider(url, System.getenv("SOLTEMEX_DB_USER"), System.getenv("SOLTEMEX_DB_PASSWORD")) }
            .onFailure { println("[REGISTRY] platform database unavailable: ${it.message}") }.getOrNull()
    }

    /** The pool on the database setting saved by `PUT /system/db`, opened by [start]. */
    @Volatile private var savedDb: DbConnectionProvider? = null

    /** The platform database: the saved database setting when [start] found one, else the environment's. */
    val dbConnectionProvider: DbConnectionProvider? get() = savedDb ?: envDb

    /**
     * Builds the platform services: the metadata store on the environment's database, the
     * encryption key (`SOLTEMEX_ENCRYPTION_KEY`, else the metadata store's key), then the
     * credential, platform and session stores on [dbConnectionProvider]. Each store creates its
     * tables. A second call (a restarted module) builds the stores anew.
     */
    @Synchronized
    fun start() {
        // start needs the environment's database even when a saved setting exists, because the
        // metadata store that holds that setting lives there.
        val bootDb = envDb
            ?: throw IllegalStateException("platform database not reachable: set SOLTEMEX_PLATFORM_DB_URL, SOLTEMEX_DB_USER, SOLTEMEX_DB_PASSWORD")
        // The metadata store must exist before the key and the saved database setting are read,
        // since both come from it.
        val metaStore = JdbcMetaStore(bootDb).also { meta = it }
        // The desktop launch flag is handed to the store Edition reads it from.
        System.getenv("SOLTEMEX_DESKTOP")?.let { metaStore.setDesktopApp(it.lowercase() == "true") }
        // A blank environment key counts as absent, and the metadata store's
        // getOrCreateEncryptionKey supplies the key instead.
        AesEncryption.init(System.getenv("SOLTEMEX_ENCRYPTION_KEY")?.takeIf { it.isNotBlank() } ?: metaStore.getOrCreateEncryptionKey())
        // The database setting saved by PUT /system/db applies from the next start on.
        savedDb = metaStore.getDbConfig()?.takeIf { !it.url.isNullOrBlank() }?.let { saved ->
            runCatching { HikariConnectionProvider(saved.url!!, saved.user, saved.password) }
                .onFailure { println("[REGISTRY] saved database ${saved.url} unavailable: ${it.message}") }.getOrNull()
        }
        // Never null here, because savedDb falls back to envDb, which bootDb proved non-null
        // above. For example, a saved URL whose pool fails to open leaves savedDb null, and the
        // stores then land on the environment's database.
        val db = dbConnectionProvider!!
        // Each store is built anew on every start, replacing the instance the getters returned
        // before.
        credentials = JdbcCredentialStore(db)
        platform = JdbcPlatformStore(db)
        sessionRows = JdbcSessionStore(db)
        sessionRepo = DbSessionStore(db)
        // Runs before the session manager is built, so memoryService is already set when it is
        // passed below. A governor first built by that line therefore gets this start's pipeline.
        startKnowledge(db)
        // Any previous manager is replaced. restoreSessions is called on the new one inside also,
        // before the assignment makes it visible through sessionManager.
        sessions = SessionManager(conversationalGovernor, sessionRows, memoryService = memoryService).also { it.restoreSessions() }
        println("[REGISTRY] platform services started")
    }

    /** Bootstrap metadata (encryption key, plan cache, desktop values, bridge/codex config). */
    val metaStore: JdbcMetaStore get() = meta ?: throw IllegalStateException("platform services not started")
    /**
     * All these names return the same metadata store and throw until start has set it; the
     * CryptoKey ones only narrow the type.
     */
    fun metaStore(): JdbcMetaStore = metaStore
    fun cryptoKey(): CryptoKey = metaStore
    fun accountLink(): CryptoKey = metaStore
    val accountLinkFile: CryptoKey get() = metaStore
    fun runtime(): CryptoKey = metaStore
    fun instanceStore(): CryptoKey = metaStore

    /** Users, projects, policies, LLM configs, memories, knowledge, mounts, usage. */
    val platformStore: PlatformStore? get() = platform
    /**
     * platformStore and the getters below read the field set by start and answer null before it.
     */
    fun platformStore(): PlatformStore? = platform
    val platformRepository: PlatformRepository? get() = platform?.repository
    fun platformRepository(): PlatformRepository? = platformRepository
    /**
     * llmSettingsStore, settingsStore and userStore are further names for the same platform
     * repository.
     */
    fun llmSettingsStore(): PlatformRepository? = platformRepository
    fun settingsStore(): PlatformRepository? = platformRepository
    fun userStore(): PlatformRepository? = platformRepository

    /** The credential vault (AES at rest). */
    val credentialStore: CredentialStore? get() = credentials
    /**
     * Both names give the repository of the same credential store, or null before start.
     */
    fun credentialRepository(): CredentialRepository? = credentials?.repository
    fun credentialVault(): CredentialRepository? = credentials?.repository

    /**
     * Written only by start; every sessionManager alias throws while it is null.
     */
    @Volatile private var sessions: SessionManager? = null

    /**
     * Session lifecycle on the conversational governor, over the session rows; the B-side callers
     * reach the same manager as sessions(), sessionStore(), sessionOwners(), sessionAccess(),
     * sessionManager() and conversationManager.
     */
    val sessionManager: SessionManager get() = sessions ?: throw IllegalStateException("platform services not started")
    /**
     * All these names return one SessionManager, and none of them creates it.
     */
    fun sessionManager(): SessionManager = sessionManager
    fun sessions(): SessionManager = sessionManager
    fun sessionStore(): SessionManager = sessionManager
    fun sessionOwners(): SessionManager = sessionManager
    fun sessionAccess(): SessionManager = sessionManager
    val conversationManager: SessionManager get() = sessionManager

    /** Session rows and messages: A ([SessionStore]) and B ([SessionRepository]) names. */
    val sessionStore: SessionStore? get() = sessionRows
    /**
     * sessionRepository and persistenceStore both read the DbSessionStore set by start, or null
     * before it.
     */
    val sessionRepository: SessionRepository? get() = sessionRepo
    fun sessionRepository(): SessionRepository? = sessionRepo
    val persistenceStore: SessionRepository? get() = sessionRepo

    /** OAuth app credentials by provider: the built-in configuration, else the stored one. */
    class OAuthConfigs internal constructor() {
        /**
         * The provider's stored config is taken first. The built-in config is used only when none
         * is stored, or while meta is still null before start.
         */
        fun find(provider: String): OAuthAppConfig? =
            meta?.getOAuthAppConfig(provider) ?: OAuthAppConfig.builtinFor(provider)
        /**
         * configFor, findConfig and the index operator all delegate to find.
         */
        fun configFor(provider: String): OAuthAppConfig? = find(provider)
        fun findConfig(provider: String): OAuthAppConfig? = find(provider)
        operator fun get(provider: String): OAuthAppConfig? = find(provider)
    }
    /**
     * One shared lookup that keeps no state and reads meta on every call.
     */
    private val oauthConfigLookup = OAuthConfigs()
    fun oauthConfigs(): OAuthConfigs = oauthConfigLookup
    val oauthAppRegistry: OAuthConfigs get() = oauthConfigLookup

    // ── execution: LLM providers, executors, gates, hazard guards, sandbox ──

    /** The system-level LLM config (admin's "apply to all" setting), or null; null too when the plan doesn't allow it. */
    private fun systemLlmConfig(): io.soltemex.server.service.ResolvedLlmConfig? =
        platformStore?.let { runCatching { io.soltemex.server.service.LlmKeyResolver.resolve(null, null, it) }.getOrNull() }
            ?.takeIf { io.soltemex.server.service.LlmKeyResolver.allowedOnPlan(it) }

    /** The server's default LLM provider, built from the system LLM config on each read; null without one. */
    val llmProvider: io.soltemex.execution.impl.LlmProvider?
        get() = systemLlmConfig()?.let { io.soltemex.server.service.LlmKeyResolver.createProvider(it) }
    /**
     * Each read builds a new provider from the current system config, so a config change takes
     * effect without a restart. The answer is null without a config or when the plan forbids it.
     */
    fun llmProvider(): io.soltemex.execution.impl.LlmProvider? = llmProvider

    /** Primary (governor) and micro (generator) models of the system config; micro gets its own provider when it differs. */
    val modelTiers: io.soltemex.execution.impl.ModelTiers
        get() {
            // Without a usable system config, the tiers get empty model names and no providers.
            val config = systemLlmConfig() ?: return io.soltemex.execution.impl.ModelTiers(primary = "", micro = "")
            val primary = io.soltemex.server.service.LlmKeyResolver.createProvider(config)
            // A blank or missing generator model falls back to the primary provider's default
            // model.
            val micro = config.generatorModel?.takeIf { it.isNotBlank() } ?: primary.defaultModel
            // A second provider is built only when the micro model differs. Example: governor
            // model m1 with generator m2 gives two providers, while a blank generator gives micro
            // m1 and reuses the primary.
            val microProvider = if (micro == primary.defaultModel) primary
                else io.soltemex.server.service.LlmKeyResolver.createProvider(config, modelOverride = micro)
            return io.soltemex.execution.impl.ModelTiers(primary.defaultModel, micro, primary, microProvider)
        }

    /**
     * All four names return the process-wide SandboxManager.INSTANCE.
     */
    val sandboxManager: io.soltemex.sandbox.SandboxManager get() = io.soltemex.sandbox.SandboxManager.INSTANCE
    fun sandboxManager(): io.soltemex.sandbox.SandboxManager = sandboxManager
    fun sandbox(): io.soltemex.sandbox.SandboxManager = sandboxManager
    fun sandboxConfig(): io.soltemex.sandbox.SandboxManager = sandboxManager

    /** The built-in executors (plug-in executors are listed by [pluginRegistry]). */
    private val executorRegistryInstance: io.soltemex.execution.ExecutorRegistry by lazy {
        // Built once at first use; executors(), startExecution and executorRegistry() all share
        // this one registry.
        io.soltemex.execution.ExecutorRegistry().apply {
            // The command executor is registered at HIGH risk with read, write and execute
            // capabilities.
            register(io.soltemex.execution.impl.CommandExecutor.INSTANCE, io.soltemex.execution.ExecutorMeta(
                "command", "CommandExecutor",
                setOf(io.soltemex.execution.Capability.READ, io.soltemex.execution.Capability.WRITE, io.soltemex.execution.Capability.EXECUTE),
                false, io.soltemex.execution.RiskLevel.HIGH, io.soltemex.execution.StepType.COMMAND,
                "Shell command execution (sh -c), with timeout, captured output and promotion to a background job"))
            // SwissKnife also carries a per-operation risk map. Each SwissKnifeOp's lowercased
            // name maps to that op's own risk level, alongside the executor's overall MEDIUM.
            register(io.soltemex.execution.impl.swissknife.SwissKnifeExecutor(), io.soltemex.execution.ExecutorMeta(
                "swissknife", "SwissKnifeExecutor",
                setOf(io.soltemex.execution.Capability.READ, io.soltemex.execution.Capability.WRITE, io.soltemex.execution.Capability.EXECUTE),
                false, io.soltemex.execution.RiskLevel.MEDIUM, io.soltemex.execution.StepType.SWISS_KNIFE,
                "Native file find, content search, read, write, edit, system info and shell in the session sandbox",
                io.soltemex.execution.impl.swissknife.SwissKnifeOp.entries.associate { it.name.lowercase() to it.riskLevel }))
        }
    }
    fun executorRegistry(): io.soltemex.execution.ExecutorRegistry = executorRegistryInstance

    /** The executor listing: one entry per registered executor. */
    fun executors(): List<io.soltemex.server.dto.system.ExecutorInfo> = executorRegistryInstance.all().map {
        // executorId takes the meta's type and executorType takes its name. Each entry lists its
        // single step type, and the status is always ACTIVE.
        io.soltemex.server.dto.system.ExecutorInfo(it.type, it.name, listOf(it.stepType.name), "ACTIVE")
    }

    /** Gate decisions, newest last. */
    private val gateLogger = io.soltemex.gate.InMemoryGateLogger()
    /**
     * The logger is created with the object and is the same instance the gate chain is built with.
     */
    fun logStore(): io.soltemex.gate.InMemoryGateLogger = gateLogger

    /** The security gates the tool path checks ([io.soltemex.gate.GateChain.check]). */
    val gateChain: io.soltemex.gate.GateChain by lazy {
        // Built on first use; the sandbox path gate is the only gate registered here.
        io.soltemex.gate.GateChain(gateLogger).apply { register(io.soltemex.sandbox.SandboxPathGate(), 10) }
    }
    fun listGates(): List<io.soltemex.gate.GateChain.Entry> = gateChain.entries()

    /** The DACS personas, each on the system LLM provider. */
    fun listPersonas(): List<PersonaInfo> {
        // The provider is read once per call; with no usable system config, every persona gets
        // null.
        val provider = systemLlmConfig()?.provider
        return io.soltemex.dacs.PersonaType.entries.map {
            // Id and display name come from the enum name: an entry named ABC gives id abc and
            // display name Abc, and the raw name is kept as the third field.
            PersonaInfo(it.name.lowercase(), it.name.lowercase().replaceFirstChar { c -> c.uppercase() }, it.name, provider)
        }
    }

    /** Approved-script registry (table `scripts`) on the platform database; null before [start]. */
    val scriptRegistry: io.soltemex.sandbox.ScriptRegistry? by lazy {
        (dbConnectionProvider as? HikariConnectionProvider)?.let { io.soltemex.sandbox.JdbcScriptRegistry(it.dataSource) }
    }

    /**
     * Guards startExecution, so a second call, such as the one at the start of every
     * startBootJobs, changes nothing.
     */
    @Volatile private var executionStarted = false

    /**
     * Registers the hazard guards (the tool path's [io.soltemex.hazard.HazardGuardChain.classify]),
     * gives workflow runs the command and SwissKnife executors, and resolves a workflow owner's
     * LLM through the key resolver.
     */
    @Synchronized
    fun startExecution() {
        if (executionStarted) return
        executionStarted = true
        // Clearing first leaves the chain holding exactly these five guards, whatever was
        // registered before.
        io.soltemex.hazard.HazardGuardChain.clear()
        listOf(io.soltemex.hazard.OsHazardGuard, io.soltemex.hazard.SqlHazardGuard, io.soltemex.hazard.ApiHazardGuard,
            io.soltemex.hazard.NetworkHazardGuard, io.soltemex.hazard.CredentialHazardGuard)
            .forEach { io.soltemex.hazard.HazardGuardChain.register(it) }
        // Appends the built-in registry's executors after the command executor that hlwExecutors
        // already holds.
        hlwExecutors.addAll(executorRegistryInstance.executors())
        // Replaces the default resolver, which answers null for everyone, so findRunner returns
        // null until this runs. The new resolver still yields null when there is no platform store
        // or no config resolves for the project and user.
        hlwProviderResolver = { userId, projectId ->
            platformStore?.let { store ->
                io.soltemex.server.service.LlmKeyResolver.resolve(projectId, userId, store)
                    ?.let { io.soltemex.server.service.LlmKeyResolver.createProvider(it, userId = userId) }
            }
        }
    }


    // ── governor: conversational governor, AI sessions ──

    /** The conversational governor the sessions run on. */
    val conversationalGovernor: ConversationalGovernor by lazy {
        // Built on first read. The provider, tiers and audit store are passed as lambdas and read
        // at each use, while the other arguments are the values those properties hold at that
        // first read.
        ConversationalGovernor(
            defaultProvider = { llmProvider },
            tiers = { modelTiers },
            credentialRepository = credentialRepository(),
            pluginRegistry = pluginRegistry,
            memory = memoryService,
            knowledgePipeline = knowledgePipeline,
            knowledgeProvider = platformStore?.let { io.soltemex.governor.KnowledgeProvider(it) },
            webSourceRegistry = webSourceRegistry,
            embeddingProvider = embeddingProvider,
            auditStore = { auditStore },
            platformStore = platformStore,
            mcpClientManager = mcpClientManager,
        )
    }
    /**
     * Both names return the same lazily built governor.
     */
    fun conversationalGovernor(): ConversationalGovernor = conversationalGovernor
    fun governor(): ConversationalGovernor = conversationalGovernor

    // ── hlw: workflows, runner, scheduler, blueprints, inlets ──

    /** The hlw stores on one database connection pool; each store creates its table. */
    private class HlwStores(val db: DbConnectionProvider) {
        /**
         * Fields initialize in order: the repository wraps the workflow store built just before
         * it, and all six stores share one pool.
         */
        val workflows = io.soltemex.hlw.store.JdbcWorkflowStore(db)
        val repository = io.soltemex.hlw.store.JdbcWorkflowRepository(workflows)
        val nodeLibrary = io.soltemex.hlw.store.JdbcNodeLibrary(db)
        val fragments = io.soltemex.hlw.store.JdbcFragmentLibrary(db)
        val inlets = io.soltemex.inlet.JdbcInletStore(db)
        val senderMappings = io.soltemex.inlet.JdbcInletSenderMappingStore(db)
    }

    /**
     * Holds the store set together with the pool it was built on; hlwStores compares that pool by
     * identity to decide whether to rebuild.
     */
    @Volatile private var hlwStoreSet: HlwStores? = null

    /**
     * The hlw stores on the platform database ([dbConnectionProvider]), built on first use after
     * each [start]; null before it, and workflows are then kept in memory only.
     */
    private fun hlwStores(): HlwStores? {
        // Without a platform pool there are no stores, and the getters below answer null.
        val db = dbConnectionProvider ?: return null
        // Fast path without locking when the cached set was built on this same pool.
        hlwStoreSet?.takeIf { it.db === db }?.let { return it }
        // Checked again under the lock, so two threads that both see a changed pool build only one
        // store set.
        return synchronized(this) {
            hlwStoreSet?.takeIf { it.db === db } ?: HlwStores(db).also {
                hlwStoreSet = it
                // A new pool means the in-memory workflows came from another database. They are
                // dropped, and the loaded flag is reset so workflowMap reloads from the new store.
                hlwWorkflows.clear()
                hlwWorkflowsLoaded.set(false)
            }
        }
    }

    /** Stored workflows (`hlw_workflows`). */
    val workflowStore: io.soltemex.hlw.store.WorkflowStore? get() = hlwStores()?.workflows

    /** The B-side view of [workflowStore]. */
    val workflowRepository: io.soltemex.hlw.store.WorkflowRepository? get() = hlwStores()?.repository

    /** Reusable Act steps (`hlx_node_library`). */
    val nodeLibrary: io.soltemex.hlw.store.NodeLibrary? get() = hlwStores()?.nodeLibrary

    /** Reusable node sequences (`hlw_fragments`). */
    val fragmentLibrary: io.soltemex.hlw.store.FragmentLibrary? get() = hlwStores()?.fragments

    /** Project inlets (`inlets`). */
    val inletStore: io.soltemex.inlet.InletStore? get() = hlwStores()?.inlets

    /** Per-sender inlet user mappings (`inlet_sender_mappings`). */
    val inletSenderMappings: io.soltemex.inlet.InletSenderMappingStore? get() = hlwStores()?.senderMappings

    /** The running inlet listeners; a channel message reaches the governor through it. Created at boot. */
    @Volatile var inletManager: io.soltemex.server.inlet.InletManager? = null
        /**
         * Only startBootJobs assigns it; before that, startInlet returns false and stopInlet does
         * nothing.
         */
        private set

    /** (Re)starts the listener of [config]; true when it runs. */
    fun startInlet(config: io.soltemex.inlet.InletConfig): Boolean {
        // Without a manager nothing is started, and the answer is false.
        val manager = inletManager ?: return false
        // Stopping first turns a call for an already running inlet into a restart instead of a
        // second listener.
        manager.stopListener(config.inletId)
        manager.startListener(config)
        // The answer is the manager's running state right after the start, so a listener that
        // failed to start gives false.
        return manager.isRunning(config.inletId)
    }

    fun stopInlet(inletId: Long) {
        inletManager?.stopListener(inletId)
    }

    /** Set once the stored workflows have been loaded into memory. */
    private val hlwWorkflowsLoaded = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Creates the hlw tables and loads the stored workflows (called at start). */
    fun startHlw() {
        // Reading workflowMap builds the stores through workflowStore and performs the one-time
        // load.
        workflowMap()
    }

    /**
     * The LLM provider of a workflow owner (user id, project id), or null when none is set up;
     * the LLM set-up replaces it.
     */
    @Volatile
    var hlwProviderResolver: (Long?, Long?) -> io.soltemex.execution.impl.LlmProvider? = { _, _ -> null }

    /** Executors for workflow and blueprint steps besides the plug-ins': local commands first. */
    val hlwExecutors: MutableList<io.soltemex.execution.Executor> =
        java.util.concurrent.CopyOnWriteArrayList(listOf(io.soltemex.execution.impl.CommandExecutor.INSTANCE))

    /** What workflow Act steps and blueprint steps run on: [hlwExecutors], every plug-in's executor, no-op steps. */
    fun hlwStepExecutors(): List<io.soltemex.execution.Executor> =
        hlwExecutors + pluginRegistry.all().map { it.executor } + io.soltemex.execution.impl.NoopExecutor(handleAll = false)

    /** A workflow runner on [provider], the registry's executors and its workflows as sub-workflows. */
    fun createRunner(provider: io.soltemex.execution.impl.LlmProvider?): io.soltemex.hlw.runner.HlwRunner2? =
        io.soltemex.hlw.runner.HlwRunner(provider, hlwStepExecutors(), { resolveSubWorkflow(it) })

    /** Runs blueprints' steps on the same executors. */
    val blueprintRunner: io.soltemex.blueprint.BlueprintRunner by lazy {
        // Passes the executors as a lambda instead of a list fixed at construction, so executors
        // added later to hlwExecutors or by plug-ins are part of it.
        io.soltemex.blueprint.BlueprintRunner(io.soltemex.runner.ExecutorChain { hlwStepExecutors() })
    }

    /** The runner for a workflow owner's own LLM; null when the owner has none. */
    fun findRunner(userId: Long?, projectId: Long?): io.soltemex.hlw.runner.HlwRunner2? =
        hlwProviderResolver(userId, projectId)?.let { createRunner(it) }

    /** Blueprints shown by the blueprint routes. */
    val blueprintStore = io.soltemex.blueprint.BlueprintStore()

    /** Parsed workflows by id, kept in step with [workflowStore]. */
    private val hlwWorkflows: MutableMap<String, HlwWorkflowEntry> = java.util.concurrent.ConcurrentHashMap()

    /** Finished runs by execution id (the latest [MAX_HLW_EXECUTIONS]). */
    private val hlwExecutions = java.util.Collections.synchronizedMap(object : LinkedHashMap<String, HlwExecutionEntry>() {
        // The map is insertion-ordered, so the eldest entry is the oldest stored run: the 501st
        // distinct run drops the first one. Storing an existing id again keeps its old position.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, HlwExecutionEntry>?) = size > MAX_HLW_EXECUTIONS
    })

    /**
     * The bound that removeEldestEntry above checks against.
     */
    private const val MAX_HLW_EXECUTIONS = 500

    /** The in-memory workflows by id. */
    fun workflowMap(): MutableMap<String, HlwWorkflowEntry> {
        // Read before the flag test because that read can rebuild the stores, which clears the map
        // and the flag. The load below then runs against the new store.
        val store = workflowStore
        // compareAndSet lets exactly one caller load per reset. Other callers get the map as it
        // is, possibly while it is still filling.
        if (hlwWorkflowsLoaded.compareAndSet(false, true)) {
            // Lists at most 10_000 records with a null project argument and passes each one
            // through WorkflowMemorySync. With no store nothing is loaded, but the flag stays set
            // until the next pool change.
            store?.listByProject(null, 10_000)?.forEach { WorkflowMemorySync(it) }
            println("[REGISTRY] hlw: ${hlwWorkflows.size} workflow(s) loaded")
        }
        return hlwWorkflows
    }

    /**
     * A workflow counts as present if it is in memory or the store finds it by id.
     */
    fun hasWorkflow(id: String): Boolean = workflowMap().containsKey(id) || workflowStore?.findById(id) != null

    /** A workflow by id or name, for SubWorkflow nodes. */
    fun resolveSubWorkflow(workflowId: String): io.soltemex.hlw.model.HlwWorkflow? =
        workflowMap()[workflowId]?.workflow
            ?: workflowMap().values.firstOrNull { it.workflow.name == workflowId }?.workflow
            ?: (workflowStore?.findById(workflowId) ?: workflowStore?.findByName(workflowId))
                ?.let { io.soltemex.hlw.parser.HlwParser.parseOrNull(it.workflowJson) }

    /** The stored record of a workflow resource ([resourceType] names the kind: only workflows are stored here). */
    fun findWorkflowRecord(resourceType: String, recordId: String): io.soltemex.hlw.store.WorkflowRecord? =
        workflowStore?.findById(recordId)

    /** Saves [record] and refreshes its in-memory entry. */
    fun saveHlwWorkflow(record: io.soltemex.hlw.store.WorkflowRecord) {
        // With no store, only the in-memory entry is refreshed.
        workflowStore?.save(record)
        WorkflowMemorySync(record)
    }

    /**
     * Answers null when the source is missing or its JSON does not parse.
     */
    fun copyHlwWorkflow(id: String, newName: String): io.soltemex.hlw.store.WorkflowRecord? {
        val source = workflowStore?.findById(id) ?: return null
        val workflow = io.soltemex.hlw.parser.HlwParser.parseOrNull(source.workflowJson) ?: return null
        val newId = java.util.UUID.randomUUID().toString()
        // The id and name are also changed inside the workflow JSON, so the stored JSON matches
        // the record's columns.
        val copy = workflow.copy(id = newId, name = newName)
        val now = System.currentTimeMillis()
        // Schedule fields and the execution plan are cleared, so the copy starts unscheduled
        // instead of running on the source's cron.
        val record = source.copy(
            workflowId = newId,
            name = newName,
            workflowJson = io.soltemex.hlw.parser.HlwParser.toJson(copy),
            cronExpression = null,
            scheduleEnabled = false,
            lastScheduledRun = null,
            executionPlan = null,
            createdAt = now,
            updatedAt = now
        )
        saveHlwWorkflow(record)
        return record
    }

    /**
     * Keeps the id and creation time; answers null under the same conditions as copyHlwWorkflow.
     */
    fun renameHlwWorkflow(id: String, newName: String): io.soltemex.hlw.store.WorkflowRecord? {
        val source = workflowStore?.findById(id) ?: return null
        val workflow = io.soltemex.hlw.parser.HlwParser.parseOrNull(source.workflowJson) ?: return null
        val record = source.copy(
            name = newName,
            workflowJson = io.soltemex.hlw.parser.HlwParser.toJson(workflow.copy(name = newName)),
            updatedAt = System.currentTimeMillis()
        )
        saveHlwWorkflow(record)
        return record
    }

    fun deleteHlwWorkflow(id: String): Boolean {
        // The map entry is removed before the store delete, and the answer is true when either one
        // held the workflow. For example, a workflow held only in memory gives true even though
        // the store delete returns false.
        val removed = workflowMap().remove(id) != null
        return (workflowStore?.delete(id) ?: false) || removed
    }

    /** Keeps a finished run. */
    fun storeHlwExecution(entry: HlwExecutionEntry) {
        // Storing a run may evict the oldest one through removeEldestEntry.
        hlwExecutions[entry.executionId] = entry
    }

    /** Keeps a finished run (the v2 name of [storeHlwExecution]). */
    fun register(entry: HlwExecutionEntry) = storeHlwExecution(entry)

    /**
     * Null once the run has been evicted, or if it was never stored.
     */
    fun hlwExecution(executionId: String): HlwExecutionEntry? = hlwExecutions[executionId]

    /** Runs of [workflowId], newest first. */
    fun hlwExecutionsOf(workflowId: String): List<HlwExecutionEntry> =
        synchronized(hlwExecutions) { hlwExecutions.values.filter { it.workflowId == workflowId } }.reversed()


    // ── knowledge, memory, DACS, audit, web sources ──

    /**
     * Embedding provider of the knowledge pipeline: Ollama's embed API at `SOLTEMEX_OLLAMA_URL`
     * (a system property of that name first, then the environment); set by [startKnowledge].
     */
    @Volatile
    var embeddingProvider: io.soltemex.knowledge.embedding.EmbeddingProvider = ollamaEmbeddings()
        /**
         * Only startKnowledge replaces it; the initial value reads the URL when the object is
         * created.
         */
        private set

    /** Ingest, chunk, embed, store and search knowledge documents (vectors in memory); set by [startKnowledge]. */
    @Volatile
    var knowledgePipeline: io.soltemex.knowledge.KnowledgePipeline =
        io.soltemex.knowledge.KnowledgePipeline(embeddingProvider, io.soltemex.knowledge.vector.InMemoryVectorStore2("knowledge"))
        /**
         * Non-null from object creation on; each startKnowledge replaces it with a pipeline on a
         * new, empty vector store.
         */
        private set
    /**
     * Returns whichever pipeline is current at call time.
     */
    fun knowledgeIndexer(): io.soltemex.knowledge.KnowledgeIndexer = knowledgePipeline

    /**
     * The system property wins over the environment variable, and the provider's default URL is
     * used when neither is set.
     */
    private fun ollamaEmbeddings() = io.soltemex.knowledge.embedding.OllamaEmbeddingProvider(
        System.getProperty("SOLTEMEX_OLLAMA_URL") ?: System.getenv("SOLTEMEX_OLLAMA_URL")
            ?: io.soltemex.knowledge.embedding.OllamaEmbeddingProvider.DEFAULT_BASE_URL
    )

    /** Summary, category and tags of stored documents (the fallback rules while no LLM is given). */
    val knowledgeIndexBuilder: io.soltemex.knowledge.KnowledgeIndexBuilder?
        get() = platformStore?.let { io.soltemex.knowledge.KnowledgeIndexBuilder(it) }

    /** Progress ("n/total") of the running vector reindex, or null when none runs. */
    @Volatile var reindexProgress: String? = null
        /**
         * Written by reportProgress and reset to null when indexKnowledge ends.
         */
        private set

    fun reportProgress(progress: String) { reindexProgress = progress }

    /** The text of a stored document to embed, or null when it has none. */
    fun contentFor(doc: io.soltemex.knowledge.KnowledgeDocument, indexer: io.soltemex.knowledge.KnowledgeIndexer): String? =
        doc.content?.takeIf { it.isNotBlank() }

    /**
     * Embeds the stored documents into [indexer]: all of them into an empty store ([FullReindex]),
     * else each again after the vectors of documents no longer stored are dropped ([DeltaReindex]).
     */
    suspend fun indexKnowledge(indexer: io.soltemex.knowledge.KnowledgeIndexer) {
        // Without a platform store nothing is indexed, and the progress is left as it was.
        val docs = platformStore?.listKnowledgeDocuments() ?: return
        try {
            // coroutineScope makes this call wait for every child coroutine the reindex launches
            // on it.
            coroutineScope {
                // An empty vector store gets a full reindex; otherwise only the differences are
                // worked out.
                if (indexer.vectorStore.isEmpty()) {
                    FullReindex(indexer, docs).runFullReindex(this)
                    println("[KNOWLEDGE-REINDEX] ${docs.size} document(s) re-indexed")
                } else {
                    // Users' memories share the store under "memory:<id>"; they are no stored documents.
                    val sources = (indexer.vectorStore as? io.soltemex.knowledge.vector.InMemoryVectorStore2)?.getSources().orEmpty()
                        .filterNot { it.startsWith(io.soltemex.memory.MemoryService.MEMORY_SOURCE_PREFIX) }
                    // Sources minus stored ids are the vectors of deleted documents. Example:
                    // sources a, b and memory:7 filter to a and b, and with documents a and c,
                    // source b is passed on as removed. A store of another type yields no sources,
                    // so nothing is counted as removed.
                    DeltaReindex(sources - docs.map { it.documentId }.toSet(), indexer, docs).runDeltaReindex(this)
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so a stopped reindex never leaves
            // stale progress behind.
            reindexProgress = null
        }
    }

    /**
     * Creates the audit store on [db] (its table is created on the way) and the knowledge pipeline
     * on the configured embedding provider, and reindexes the stored knowledge and the users'
     * memories into it in the background (the vectors live in memory only).
     */
    fun startKnowledge(db: io.soltemex.execution.impl.DbConnectionProvider) {
        // A restart waits for the last run to stop, so it marks no memory of the new store as embedded.
        reindexJob?.let { kotlinx.coroutines.runBlocking { it.cancelAndJoin() } }
        // Every call builds a new audit store, embedding provider, pipeline and memory service,
        // replacing the ones the getters returned before.
        auditStore = io.soltemex.audit.HashChainAuditStore(io.soltemex.audit.JdbcAuditStore(db))
        embeddingProvider = ollamaEmbeddings()
        knowledgePipeline = io.soltemex.knowledge.KnowledgePipeline(
            embeddingProvider, io.soltemex.knowledge.vector.InMemoryVectorStore2("knowledge")
        )
        // The memory service is built on the new pipeline, so memories and documents share its
        // vector store.
        val memory = io.soltemex.memory.MemoryService(io.soltemex.memory.JdbcMemoryStore(db), knowledgePipeline).also { memoryService = it }
        // start sets platform before calling this, so when called from start the background
        // reindex always runs.
        if (platformStore != null) {
            // Runs on its own supervisor scope on the IO pool, so start returns without waiting
            // and a failure stays inside this job.
            reindexJob = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                // A document indexing failure is printed, and the memory sync still runs after it.
                try { KnowledgeIndexing(knowledgePipeline)(this) } catch (e: Exception) { println("[KNOWLEDGE-REINDEX] failed: ${e.message}") }
                // Users' memories are embedded again after the documents, 200 a call, until none is left.
                try { while (isActive && memory.syncEmbeddings() > 0) Unit } catch (e: Exception) { println("[MEMORY-SYNC] failed: ${e.message}") }
            }
        }
        println("[REGISTRY] knowledge: audit store ready, knowledge reindex started")
    }

    /** The background reindex of the last [startKnowledge]. */
    private var reindexJob: kotlinx.coroutines.Job? = null

    /** Long-term memory of each user (table `memory_entries`), recalled through the knowledge pipeline; set by [startKnowledge]. */
    @Volatile
    var memoryService: io.soltemex.memory.MemoryService? = null
        private set

    /** Audit records on the platform database, chained by hash; set by [startKnowledge]. */
    @Volatile
    var auditStore: io.soltemex.audit.AuditStore? = null
        private set
    fun auditStore(): io.soltemex.audit.AuditStore? = auditStore

    /**
     * The DACS risk vote, tiered by risk level: rules (hazard guards) for CAUTION, one LLM persona
     * for WARNING, rules then three LLM personas for CRITICAL. Without a provider, or when the
     * personas' prompt resources can't be loaded, every tier runs the rules.
     */
    fun dacs(provider: io.soltemex.execution.impl.LlmProvider? = null): io.soltemex.dacs.DACS {
        // No provider means rules for every tier.
        if (provider == null) return io.soltemex.dacs.TieredDACS.rulesOnly()
        // Any Throwable while building the LLM tiers falls back to rules only, so the caller
        // always gets a DACS.
        return try {
            // The tiers are passed in order: rules, one persona, then the hybrid vote.
            io.soltemex.dacs.TieredDACS(
                io.soltemex.dacs.SimpleDACS(), io.soltemex.dacs.SinglePersonaDacs(provider), io.soltemex.dacs.HybridDACS(provider)
            )
        } catch (e: Throwable) {
            println("[DACS] LLM personas unavailable (${e.message}); rules only")
            io.soltemex.dacs.TieredDACS.rulesOnly()
        }
    }

    /** Web search sources of the web_search tool: the search relay, Jina and the finance bridge. */
    val webSourceRegistry: io.soltemex.websource.WebSourceRegistry by lazy {
        // Built on first use, with the three sources registered in this order.
        io.soltemex.websource.WebSourceRegistry().apply {
            register(io.soltemex.websource.SoltemexRelaySearchSource())
            register(io.soltemex.websource.JinaReaderSource())
            register(io.soltemex.websource.YahooFinanceSource())
        }
    }

    // ── documents: AIA, templates, gallery ──

    // ── mcp ──

    /**
     * The platform database the MCP tables live in (`SOLTEMEX_PLATFORM_DB_URL`, `SOLTEMEX_DB_USER`,
     * `SOLTEMEX_DB_PASSWORD`), with the credential key set up for the stores' secrets; null when
     * no URL is set or the database can't be reached, and the MCP routes then answer not configured.
     */
    private val mcpDb: DbConnectionProvider? by lazy {
        // Built once, on first read, from whatever platform pool exists at that moment; null
        // without one.
        dbConnectionProvider?.also { db ->
            if (!AesEncryption.isAvailable()) {
                // Sets the key only when nothing has initialized it yet, which start normally has
                // done. It uses the environment key, else the metadata store's key on this pool.
                AesEncryption.init(System.getenv("SOLTEMEX_ENCRYPTION_KEY") ?: JdbcMetaStore(db).getOrCreateEncryptionKey())
            }
        }
    }

    /** Registered MCP servers (`mcp_servers`). */
    val mcpServerStore: JdbcMcpServerStore? by lazy { mcpDb?.let { JdbcMcpServerStore(it) } }

    /** MCP OAuth (discovery, client registration, PKCE, per-user tokens in `mcp_oauth_*`). */
    val mcpOAuthClient: McpOAuthClient? by lazy { mcpDb?.let { McpOAuthClient(it) } }

    /**
     * The MCP client pool; a remote OAuth server is reached with the calling user's token, and a
     * local (stdio) server is started only on the desktop, for a SYSTEM server or an admin's.
     */
    val mcpClientManager: McpClientManager? by lazy {
        // Null whenever no MCP server store exists, which is the case when there was no platform
        // pool at first read.
        mcpServerStore?.let { store ->
            McpClientManager(store).apply {
                // AdminOrSystemRequestCheck decides whether a stdio server may be started.
                stdioAllowed = AdminOrSystemRequestCheck
                tokenProvider = { record, userId ->
                    suspend {
                        // Only OAUTH servers with a known user get a token; every other call
                        // yields null.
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

    /**
     * Runs when the object is first initialized, so the first touch of ServiceRegistry starts the
     * sync loop.
     */
    init {
        // The catalog sync starts with the registry: the curated list is loaded once, then the
        // registry is synced whenever the last sync is an hour old. The database is reached off
        // the starting thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // With no catalog store there is nothing to sync, and the coroutine ends.
            val sync = registrySync ?: return@launch
            // A failed curated load is ignored, and the loop still starts.
            runCatching { sync.loadCurated() }
            while (isActive) {
                sync.syncIfStale()
                // Wakes every hour; syncIfStale decides whether a sync is due.
                delay(3_600_000L)
            }
        }
    }

    // ── plug-ins and messaging ──

    /** Every plug-in of the tree with its executor, loaded at first use. */
    val pluginRegistry: PluginRegistry by lazy { PluginRegistry() }

    fun pluginRegistry(): PluginRegistry = pluginRegistry

    // ── system, admin, terminal, jobs, schedules ──

    /** The evidence lane of each session (background job logs). */
    val evidenceStreamHub = EvidenceStreamHub()

    /**
     * Watches turns that promised work to come and tells the user when it shows up or not; a new
     * turn cancels its session's watch. The micro model classifies the replies.
     */
    val promiseWatchdog: io.soltemex.governor.PromiseWatchdog by lazy {
        // Built on first use, and notifications go to NotificationStore with type JOB_DONE. If
        // reading modelTiers throws, the watchdog is built without a classifier instead of
        // failing.
        io.soltemex.governor.PromiseWatchdog(object : io.soltemex.governor.PromiseWatchdog.NotifyHandler {
            override fun send(userId: String, sessionId: String, title: String, message: String) =
                io.soltemex.server.background.NotificationStore.add(io.soltemex.server.background.Notification(
                    userId = userId, sessionId = sessionId, type = "JOB_DONE", title = title, body = message))
        }, classifierProvider = runCatching { modelTiers.microProvider }.getOrNull())
    }

    /**
     * Set only by startBootJobs, and only when a workflow repository exists.
     */
    @Volatile private var workflowScheduler: WorkflowScheduler2? = null
    /**
     * Makes the part of startBootJobs after startHlw run once per process.
     */
    @Volatile private var bootJobsStarted = false

    /** The sessions' PTY terminals (terminal WebSocket); idle ones are closed every minute. */
    val terminalManager: io.soltemex.server.terminal.TerminalManager by lazy {
        // The idle cleanup timer starts with the first read and runs on a daemon thread, so it
        // does not keep the JVM alive.
        io.soltemex.server.terminal.TerminalManager().also { tm ->
            kotlin.concurrent.fixedRateTimer("terminal-idle", daemon = true, initialDelay = 60_000L, period = 60_000L) { tm.cleanupIdle() }
        }
    }
    fun terminalManager(): io.soltemex.server.terminal.TerminalManager = terminalManager


    /**
     * The cron workflow scheduler, with the reminder and one-shot job runner as its poll task;
     * null before boot.
     */
    fun scheduler(): WorkflowScheduler2? = workflowScheduler

    /**
     * Starts what runs in the background from boot, once per process: the workflow tables and
     * stored workflows, the durable background-job store with its hooks (jobs the last process
     * left running are marked interrupted and their owners notified), the workflow scheduler with
     * its reminder runner, the Claude bridge health probe and the telemetry heartbeat and event
     * flush (both clients).
     */
    @Synchronized
    fun startBootJobs() {
        // These two run on every call, before the guard. Both are idempotent: startExecution
        // through its flag, startHlw through the loaded flag.
        startExecution()
        startHlw()
        if (bootJobsStarted) return
        bootJobsStarted = true
        // Throws when neither a saved nor an environment pool exists.
        val db = dbConnectionProvider!!
        // The resume hook assigned next splits the job's content at the first blank line:
        // "Done\n\nlog" gives the notice Done and the body log. Content without a blank line is
        // passed whole as both notice and body.
        BackgroundJobs.init(db, desktop = isDesktop())
        // A finished job's resume turn: the banner BackgroundJobs puts first is the session's notice.
        BackgroundJobs.runResumeTurn = { sessionId, content, userId, _ ->
            ResumeTurnAction()(sessionId, userId, content.substringAfter("\n\n"), content.substringBefore("\n\n"))
        }
        // Scheduled workflow runs (adding and running them) follow the plan (TierLimits).
        ScheduleCommand2.workflowAllowed = ScheduledRunsCheck
        // Without a workflow repository no scheduler is created, and scheduler() stays null.
        workflowRepository?.let { workflows ->
            workflowScheduler = WorkflowScheduler2(workflows, { userId, projectId -> findRunner(userId, projectId) }).also {
                // The poll task is set before start, so the first poll already has the job runner.
                it.pollTask = ScheduleRunner(ScheduledJobStore2(db), ScheduledRunForOwner(it))
                it.start()
            }
        }
        // Built with this process's governor and stores; the manager is visible through
        // inletManager before its listeners have started.
        inletManager = io.soltemex.server.inlet.InletManager(sessionManager, conversationalGovernor, platformStore,
            inletStore, auditStore, pluginRegistry, inletSenderMappings).also { manager ->
            CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { manager.startAll() }
            // The shutdown hook stops every listener when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread({ manager.stopAll() }, "inlet-stop-all"))
        }
        // These start only once, since bootJobsStarted guards everything after startHlw.
        BridgeHealthChecker(metaStore).start()
        TelemetryReporter.start()
        TelemetryClient.start()
        println("[REGISTRY] boot jobs started")
    }
}

/** The A-side name of [ServiceRegistry]. */
typealias SoltemexRegistry = ServiceRegistry
