package io.soltemex.server.session

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.ConversationSession2
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.MessageRole
import io.soltemex.governor.aia.AiaDocumentEditor
import io.soltemex.jobs.JobManager
import io.soltemex.memory.MemoryService2
import io.soltemex.platform.credential.CredentialMasker2
import io.soltemex.platform.store.MessageRecord2
import io.soltemex.platform.store.SessionRepository
import io.soltemex.sandbox.SandboxManager
import io.soltemex.sandbox.SwissKnifeContextRegistry
import io.soltemex.server.schedule.TelemetryReporter
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * SessionManager2 - Session lifecycle + AIA state restore
 *
 * 세션 생성/조회/삭제 + 서버 기동 시 세션 스토어 기반 복원.
 */
class SessionManager2(
    private val governor: ConversationalGovernor,
    private val sessionStore: SessionRepository? = null,
    private val sandboxManager: SandboxManager = SandboxManager.INSTANCE,
    private val memoryStore: MemoryService2? = null
) {

    /** owner → Set<sessionId> 역인덱스 */
    private val ownerSessionIds = ConcurrentHashMap<String, MutableSet<String>>()

    /** sessionId → SessionRecord 캐시 */
    private val sessionInfos = ConcurrentHashMap<String, SessionRecord2>()

    /** 서버 기동 시 인덱스만 구축, 실제 복원은 첫 접근 시 (lazy) */
    private val pendingRestores = ConcurrentHashMap<String, io.soltemex.platform.store.SessionRecord2>()

    /**
     * Create new session with sandbox isolation.
     */
    fun createSession(owner: String, role: String = "OPERATOR", projectId: Long? = null): ConversationSession2 {
        val session = governor.createSession()

        val sessionId = session.sessionId
        session.projectId = projectId

        val now = Instant.now().toString()
        val nowMs = System.currentTimeMillis()
        // The default title is "chat " plus the local date-time. setTitleFromPrompt recognizes it
        // by the prefix "chat 20".
        val defaultTitle = "chat ${LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))}"

        // 인덱스 등록
        ownerSessionIds.computeIfAbsent(owner) { ConcurrentHashMap.newKeySet() }.add(sessionId)
        // The cache keeps ISO strings, while the store row below gets epoch millis from a separate
        // clock read.
        sessionInfos[sessionId] = SessionRecord2(
            sessionId = sessionId,
            userId = owner,
            createdAt = now,
            lastActiveAt = now,
            title = defaultTitle,
            role = role,
            projectId = projectId
        )

        // DB 영속
        sessionStore?.saveSession(io.soltemex.platform.store.SessionRecord2(
            sessionId = sessionId,
            userId = owner,
            projectId = projectId,
            title = defaultTitle,
            role = role,
            createdAt = nowMs,
            lastActiveAt = nowMs
        ))

        // Bind sandbox
        val homeSpace = sandboxManager.getOrCreateUserHome(owner, sessionId, projectId)
        val toolContext = SwissKnifeContext(
            workingDir = homeSpace.path,
            sandboxRoot = homeSpace.path,
            maxDiskBytes = homeSpace.maxDiskMB * 1024 * 1024
        )
        applyDbEnvironment(toolContext)
        session.store.toolContext = toolContext

        // Register SwissKnifeContext
        SwissKnifeContextRegistry.register(sessionId, toolContext)

        TelemetryReporter.enqueueEvent("session_create", mapOf(
            "sessionId" to sessionId,
            "role" to role
        ))

        return session
    }

    /**
     * 세션 찾기 — 인덱스에 있으나 메모리에 없으면 SessionStore에서 복원
     */
    fun findOrRestoreSession(sessionId: String): ConversationSession2? {
        // 1. 이미 메모리에 있으면 즉시 반환
        val existing = governor.findSession(sessionId)
        // A session already held by the governor is returned as is, and pendingRestores is not
        // checked.
        if (existing != null) return existing

        // 2. 복원 대기 중이면 지금 복원 (pendingRestores에서 제거)
        val pending = pendingRestores.remove(sessionId) ?: return null
        val freshRecord = runCatching {
            sessionStore?.findSessionById(sessionId)
        }.getOrNull()

        // The pending entry is already gone, so a failed restore is not retried on later calls,
        // while the cached metadata in sessionInfos stays. A newer store record wins over the
        // snapshot taken at startup, and a failed lookup falls back to that snapshot.
        return restoreSessionFromStore(freshRecord ?: pending)
    }

    /**
     * Get session info by sessionId.
     */
    fun getSessionInfo(sessionId: String): SessionRecord2? =
        sessionInfos[sessionId]

    /**
     * Check if the session is owned by the given user.
     */
    fun isOwnedBy(owner: String, sessionId: String): Boolean =
        sessionInfos[sessionId]?.userId == owner

    /**
     * List active sessions filtered by owner and project.
     */
    fun listSessionsByTimestamp(owner: String, projectId: Long? = null): List<SessionRecord2> =
        listSessionsByOwner(owner).filter { info ->
            info.projectId == projectId
        }

    /** List active sessions for an owner. */
    fun listSessionsByOwner(owner: String): List<SessionRecord2> {
        val sessionIds = ownerSessionIds[owner] ?: return emptyList()
        // Ids without cached info are dropped, so an unknown owner or cleared session gives no
        // entries.
        return sessionIds.mapNotNull { sessionId -> sessionInfos[sessionId] }
    }

    /** Rename a session title. Returns true if updated. */
    fun renameSession(owner: String, sessionId: String, title: String): Boolean {
        val info = sessionInfos[sessionId] ?: return false
        // Only the owner may rename. Another user gets false and nothing changes.
        if (info.userId != owner) return false
        sessionInfos[sessionId] = info.copy(title = title)
        // The store call receives the new title.
        sessionStore?.setSessionTitle(sessionId, title)
        return true
    }

    /** Set or clear the session color label. Owner-only. */
    fun setSessionModel(owner: String, sessionId: String, color: String?): Boolean {
        val info = sessionInfos[sessionId] ?: return false
        if (info.userId != owner) return false
        sessionInfos[sessionId] = info.copy(color = color)
        sessionStore?.setSessionColor(sessionId, color)
        return true
    }

    /** Touch session's lastActiveAt. */
    fun touchSession(sessionId: String) {
        // Unknown ids are ignored, and the store is not touched.
        val info = sessionInfos[sessionId] ?: return
        val now = Instant.now()
        sessionInfos[sessionId] = info.copy(lastActiveAt = now.toString())
        sessionStore?.touchSession(sessionId, now.toEpochMilli())
    }

    /**
     * Stamp the session's lastViewedAt = now.
     */
    fun endSession(sessionId: String) {
        // Sets only lastViewedAt. The session stays in memory and in the store.
        val info = sessionInfos[sessionId] ?: return
        val now = Instant.now()
        sessionInfos[sessionId] = info.copy(lastViewedAt = now.toString())
        sessionStore?.setSessionLastViewedAt(sessionId, now.toEpochMilli())
    }

    /**
     * Set title from user's first message (truncated to 30 chars).
     * Only applies if session still has default "chat" title.
     */
    fun setTitleFromPrompt(sessionId: String, prompt: String) {
        val info = sessionInfos[sessionId] ?: return
        // Only set title if it's still the default
        if (info.title != null && !info.title.startsWith("chat 20")) return
        // Newlines become spaces so the title stays on one line.
        val cleaned = prompt.replace('\n', ' ').trim()
        // For example, a 45-char prompt keeps its first 30 chars plus "...", giving 33 chars. A
        // prompt of 30 chars or fewer is kept whole.
        val truncated = if (cleaned.length > 30) cleaned.substring(0, 30) + "..." else cleaned
        sessionInfos[sessionId] = info.copy(title = truncated)
        sessionStore?.setSessionTitle(sessionId, truncated)
    }

    /**
     * Delete session — cleanup namespace.
     */
    fun deleteSession(owner: String, sessionId: String) {
        // Cancel session-bound jobs
        runCatching {
            // A failure to cancel jobs is swallowed so the deletion still completes.
            JobManager.instance.cancelBySession(sessionId)
        }

        // Must run before the removals below, because persistMemory reads the session from the
        // governor and the title from sessionInfos.
        persistMemory(sessionId)
        governor.endSession(sessionId)
        // The owner's id set is kept even when it becomes empty.
        ownerSessionIds[owner]?.remove(sessionId)
        sessionInfos.remove(sessionId)
        pendingRestores.remove(sessionId)
        sessionStore?.deleteSession(sessionId)
        // Remove SwissKnifeContext from registry
        SwissKnifeContextRegistry.remove(sessionId)
        // Clean sandbox
        sandboxManager.cleanup(owner, sessionId, cleanupSandbox = true)
    }

    /**
     * Persist session memory via MemoryService2.
     *
     * Saves three things:
     * 1. Session summary
     * 2. Auto-extracted facts
     * 3. Auto-derived activity memory
     *
     * Only called on explicit session deletion.
     */
    private fun persistMemory(sessionId: String) {
        val ms = memoryStore ?: return
        // Only sessions held in memory are persisted; one still waiting in pendingRestores is
        // skipped.
        val session = governor.findSession(sessionId) ?: return
        val title = sessionInfos[sessionId]?.title

        // 1. Session summary
        try {
            val entry = ms.saveSessionSummary(session, title)
            if (entry != null) {
                println("[MEMORY] Saved episode for session $sessionId: ${entry.title.take(50)}")
            }
        } catch (e: Exception) {
            println("[MEMORY] Failed to persist session memory: ${e.message}")
        }

        // 2. Auto-extract facts (best-effort)
        try {
            // Each step has its own try, so a failure in one does not skip the others. runBlocking
            // holds the calling thread until the step ends.
            runBlocking {
                governor.autoExtractMemory(session)
            }
        } catch (e: Exception) {
            println("[MEMORY] Auto-extract failed for session $sessionId: ${e.message}")
        }

        // 3. Auto-derive activity memory (best-effort)
        try {
            runBlocking {
                governor.autoRecordActivity(session)
            }
        } catch (e: Exception) {
            println("[MEMORY] Auto-activity failed for session $sessionId: ${e.message}")
        }
    }

    /**
     * 메시지만 세션 스토어에 저장
     *
     * Secrets masked before persist.
     */
    fun saveMessages(sessionId: String, messages: List<ConversationMessage>) {
        // An empty list makes no store call.
        if (messages.isEmpty()) return
        // Only the message content goes through maskSecrets before it is stored.
        sessionStore?.saveSessionMessages(sessionId, messages.map {
            MessageRecord2(
                role = it.role.name,
                content = CredentialMasker2.maskSecrets(it.content),
                timestamp = it.timestamp,
                metadata = it.metadata
            )
        })
    }

    /**
     * 서버 기동 시 — 인덱스 구축
     *
     * 메시지 로딩/DB 복원은 첫 접근 시 (lazy).
     */
    fun indexPersistedSessions() {
        val store = sessionStore ?: return
        val sessions = store.listSessions()
        if (sessions.isEmpty()) return

        for (session in sessions) {
            // A record that fails is logged and skipped, and indexing goes on with the rest.
            try {
                // 소유자 인덱스 (가벼운 작업)
                ownerSessionIds.computeIfAbsent(session.userId) { ConcurrentHashMap.newKeySet() }.add(session.sessionId)

                // 캐시에 메타데이터만 등록
                val lastViewedIso = session.lastViewedAt?.let { Instant.ofEpochMilli(it).toString() }
                // Epoch millis from the store are cached as ISO-8601 strings, the same format
                // createSession writes.
                sessionInfos[session.sessionId] = SessionRecord2(
                    sessionId = session.sessionId,
                    userId = session.userId,
                    createdAt = Instant.ofEpochMilli(session.createdAt).toString(),
                    lastActiveAt = Instant.ofEpochMilli(session.lastActiveAt).toString(),
                    title = session.title,
                    role = session.role,
                    projectId = session.projectId,
                    lastViewedAt = lastViewedIso,
                    color = session.color
                )

                // 복원 대기 큐에 등록 (첫 접근 시 복원)
                pendingRestores[session.sessionId] = session
            } catch (e: Exception) {
                println("[SESSION-RESTORE] Failed to index session ${session.sessionId}: ${e.message}")
            }
        }
        println("[SESSION-RESTORE] Indexed ${sessions.size} sessions (lazy — full restore on first access)")
    }

    /**
     * Restore last document path from message history (from filepreview in governor messages).
     */
    private fun restoreLastDocument(
        session: ConversationSession2,
        messages: List<ConversationMessage>
    ) {
        // Find last governor message with filepreview block
        val lastApply = messages.asReversed()
            .firstOrNull { it.role == MessageRole.GOVERNOR && it.content.contains("```filepreview") }
            ?.content?.substringAfter("```filepreview")?.substringBefore("```")?.trim()
            ?: return

        // Fence payload is a JSON array: [{"type":"html","path":"/relative/path.html"}, ...]
        try {
            // Raw newlines are turned into spaces before parsing, so one inside a string value
            // does not make the payload invalid.
            val arr = Json.parseToJsonElement(
                lastApply.replace('\n', ' ')
            ).jsonArray
            val first = arr.firstOrNull()?.jsonObject ?: return
            // Only the first entry is used, and only if its type is "html". Otherwise footer and
            // version keep their values.
            val fname = first["type"]?.jsonPrimitive
                ?.contentOrNull?.takeIf { it == "html" } ?: return
            val modulePath = first["path"]?.jsonPrimitive
                ?.contentOrNull ?: return
            // Keeps only the file name, so "/docs/a/report.html" gives "report.html".
            session.store.footer = modulePath.substringAfterLast('/')
            session.store.version = first["title"]?.jsonPrimitive?.contentOrNull
            println("[SESSION-RESTORE] Last AIA document: ${session.store.footer}")
        } catch (_: Exception) { }
    }

    /**
     * SessionRecord + 메시지 로딩 → ConversationSession 복원
     */
    private fun restoreSessionFromStore(record: io.soltemex.platform.store.SessionRecord2): ConversationSession2? {
        val store = sessionStore ?: return null
        // Any exception yields null, including an unknown role name rejected by
        // MessageRole.valueOf, so one bad message fails the whole restore.
        return try {
            // SessionStore에서 메시지 로딩
            val messages = store.loadSessionMessages(record.sessionId)

            // ConversationSession 복원
            val conversationMessages = messages.map { msg ->
                ConversationMessage(
                    role = MessageRole.valueOf(msg.role),
                    content = msg.content,
                    timestamp = msg.timestamp,
                    metadata = msg.metadata
                )
            }

            val session = governor.restoreSession(
                record.sessionId,
                record.projectId,
                record.userId.toLongOrNull(),
                conversationMessages,
                record.workflowState
            )

            // AIA 상태 복원
            val aiaJson = record.aiaState
            // A null or blank AIA state leaves draftSpec as the governor built it.
            if (!aiaJson.isNullOrBlank()) {
                session.draftSpec = AiaDocumentEditor.restoreSpec(session.draftSpec, aiaJson)
                println("[SESSION-RESTORE] AIA state restored: phase=${session.draftSpec.aiaPhase}")
            }

            // Restore lastDocumentPath from last governor message's filepreview
            restoreLastDocument(session, conversationMessages)

            // Restore SwissKnifeContext (userHome-based)
            val homeSpace = sandboxManager.getOrCreateUserHome(record.userId, record.sessionId, record.projectId)
            val toolContext = SwissKnifeContext(
                workingDir = homeSpace.path,
                sandboxRoot = homeSpace.path,
                maxDiskBytes = homeSpace.maxDiskMB * 1024 * 1024
            )
            applyDbEnvironment(toolContext)
            // The same context is held by the session and by the registry under the same id.
            // deleteSession removes the registry entry.
            session.store.toolContext = toolContext

            // Register SwissKnifeContext
            SwissKnifeContextRegistry.register(record.sessionId, toolContext)

            println("[SESSION-RESTORE] Lazy restored: ${record.sessionId} (${messages.size} messages)")
            session
        } catch (e: Exception) {
            println("[SESSION-RESTORE] Lazy restore failed for ${record.sessionId}: ${e.message}")
            null
        }
    }

    /** Inject DB connection env vars from process environment into session context */
    private fun applyDbEnvironment(context: SwissKnifeContext) {
        // Blank or unset variables are skipped. MYSQL_PWD and MYSQL_USER are read by the mysql
        // client.
        System.getenv("SOLTEMEX_DB_PASSWORD")?.let { if (it.isNotBlank()) context.env["MYSQL_PWD"] = it }
        System.getenv("SOLTEMEX_DB_USER")?.let { if (it.isNotBlank()) context.env["MYSQL_USER"] = it }
        // Extract host and port from JDBC URL (jdbc:mysql://host:port/db)
        val jdbcUrl = System.getenv("SOLTEMEX_AUDIT_DB_URL") ?: System.getenv("SOLTEMEX_PLATFORM_DB_URL")
        // The audit DB URL takes priority over the platform DB URL.
        if (jdbcUrl != null) {
            Regex("://([^:/]+):(\\d+)/").find(jdbcUrl)?.let { m ->
                context.env["MYSQL_HOST"] = m.groupValues[1]
                context.env["MYSQL_TCP_PORT"] = m.groupValues[2]
            }
        }
    }
}
