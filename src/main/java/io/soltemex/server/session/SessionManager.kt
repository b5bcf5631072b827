package io.soltemex.server.session

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.ConversationSession
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.governor.MessageRole
import io.soltemex.governor.aia.AiaChain
import io.soltemex.jobs.JobRegistry
import io.soltemex.memory.MemoryService
import io.soltemex.platform.credential.CredentialMasker
import io.soltemex.platform.store.MessageRecord
import io.soltemex.platform.store.SessionRecord
import io.soltemex.platform.store.SessionStore
import io.soltemex.sandbox.SandboxManager
import io.soltemex.sandbox.SwissKnifeContextRegistry
import io.soltemex.server.schedule.TelemetryClient
import io.soltemex.util.LocalFileTools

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
 * Server-side Conversation Session Manager + Persistence Facade.
 *
 * Session lifecycle:
 *   createSession()   -> client explicitly creates (Governor session + sandbox + record)
 *   getSession(id)    -> validates existence; auto-restores from DB if Governor session is missing
 *   getSessionInfo(id)-> returns SessionInfo (timestamps, title) -- no side effects
 *   touchSession(id)  -> updates lastActiveAt
 *   touchViewed(id)   -> updates lastViewedAt
 *   updateSessionTitle(id, title) -> user renames session
 *   updateSessionColor(id, color) -> user sets/unsets flag color
 *   isOwner(userId, id)-> object-level ownership check
 *   endSession(userId, id) -> client explicitly ends; delete disk sandbox + DB record + registry cleanup
 *
 * Persistence:
 *   saveMessages()    -> stores conversation messages
 *   restoreSessions() -> restores SessionInfo map from DB
 */
class SessionManager(
    private val governor: ConversationalGovernor,
    private val sessionStore: SessionStore? = null,
    private val sandboxManager: SandboxManager = SandboxManager.INSTANCE,
    private val memoryService: MemoryService? = null
) {
    // userId -> set of sessionIds
    private val userSessions = ConcurrentHashMap<String, MutableSet<String>>()

    // sessionId -> SessionInfo
    private val sessionInfos = ConcurrentHashMap<String, SessionInfo>()

    // Lazy restoration -- Governor sessions created on-demand
    // sessionId -> SessionRecord (from DB, not yet restored in memory)
    private val pendingRestore = ConcurrentHashMap<String, SessionRecord>()

    /**
     * Explicit session creation.
     */
    fun createSession(userId: String, role: String = "OPERATOR", projectId: Long? = null): ConversationSession {
        val session = governor.startSession()
        val sessionId = session.sessionId

        // Store project scope on the session
        session.projectId = projectId

        // The same moment is kept in two forms: an ISO-8601 UTC string in memory and epoch millis
        // for the store.
        val now = Instant.now().toString()
        val nowMs = System.currentTimeMillis()
        // The title uses the server's default time zone, unlike createdAt, which is UTC. It must
        // keep the "chat 20" prefix that setAutoTitle tests for.
        val timeStr = LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        )
        val title = "chat $timeStr"

        // The per-user set is created once; later sessions for the same user are added to it.
        userSessions.computeIfAbsent(userId) { mutableSetOf() }.add(sessionId)
        sessionInfos[sessionId] = SessionInfo(
            sessionId = sessionId,
            userId = userId,
            createdAt = now,
            lastActiveAt = now,
            title = title,
            role = role,
            projectId = projectId
        )

        // DB persist
        sessionStore?.saveSession(
            SessionRecord(
                sessionId = sessionId,
                userId = userId,
                projectId = projectId,
                title = title,
                role = role,
                createdAt = nowMs,
                lastActiveAt = nowMs
            )
        )

        // Prepare sandbox directory (create if missing), scoped by projectId
        val sandboxInfo = sandboxManager.getOrCreateUserHome(userId, sessionId, projectId)

        // Create SwissKnifeContext bound to sandbox
        // env vars: inject DB passwords from server environment for mysqldump etc.
        val skContext = SwissKnifeContext(
            workingDir = sandboxInfo.path,
            sandboxRoot = sandboxInfo.path,
            maxDiskBytes = sandboxInfo.maxDiskMB * 1024 * 1024
        )
        // The context above caps files at maxDiskMB MiB, e.g. 100 gives 104,857,600 bytes.
        // Credentials go into the context's env, not into command arguments.
        injectDbEnvVars(skContext)
        // The local tools' scripts, the session and local tokens and the port, keys without "env:".
        skContext.env.putAll(LocalFileTools.commandEnv(sessionId, userId).mapKeys { it.key.removePrefix("env:") })

        // Store in session context + register in static registry
        session.context.swissKnifeContext = skContext
        // The registry entry is keyed by sessionId and removed in endSession.
        SwissKnifeContextRegistry.register(sessionId, skContext)

        // Telemetry: session creation (sessionId + role only)
        TelemetryClient.trackEvent("session_create", mapOf("sessionId" to sessionId, "role" to role))

        return session
    }

    /**
     * Validate and return session.
     * Auto-restores from DB if Governor session is missing (lazy restore).
     */
    fun getSession(sessionId: String): ConversationSession? {
        // 1. Already restored or active in-memory
        governor.getSession(sessionId)?.let { return it }

        // 2. Lazy restore: restore full session on first access
        val lightRecord = pendingRestore.remove(sessionId) ?: return null
        // The fuller record from the store is preferred. A lookup error or a null result falls
        // back to the lighter record indexed at startup.
        val fullRecord = try {
            sessionStore?.getSessionRecord(sessionId)
        } catch (_: Throwable) { null } ?: lightRecord

        // The pending entry was removed before restoring, so concurrent callers cannot both
        // restore the same session. If this restore returns null, the entry is not re-added and
        // later calls also return null.
        return restoreSessionFull(fullRecord)
    }

    /**
     * Return session info (timestamps, title).
     * Looks up sessionInfos map directly -- does NOT trigger lazy restore.
     */
    fun getSessionInfo(sessionId: String): SessionInfo? {
        return sessionInfos[sessionId]
    }

    /**
     * Object-level ownership check.
     */
    fun isOwner(userId: String, sessionId: String): Boolean {
        // An unknown session gives false. This reads only sessionInfos, which restoreSessions also
        // fills, so sessions still pending restore are answered without restoring them.
        return sessionInfos[sessionId]?.userId == userId
    }

    /**
     * List all sessions for a user in a specific project.
     * projectId filtering (null = personal workspace).
     */
    fun listUserSessions(userId: String, projectId: Long? = null): List<SessionInfo> {
        // A null projectId matches only sessions whose projectId is also null (personal
        // workspace), not all sessions.
        val sessionIds = userSessions[userId] ?: return emptyList()
        return sessionIds
            .mapNotNull { sessionInfos[it] }
            .filter { it.projectId == projectId }
    }

    /**
     * List ALL sessions for a user across ALL projects (and personal).
     */
    fun listAllUserSessions(userId: String): List<SessionInfo> {
        val sessionIds = userSessions[userId] ?: return emptyList()
        return sessionIds.mapNotNull { sessionInfos[it] }
    }

    /**
     * Rename a session. Returns true if successful, false if not found or not owner.
     */
    fun updateSessionTitle(userId: String, sessionId: String, title: String): Boolean {
        val info = sessionInfos[sessionId] ?: return false
        if (info.userId != userId) return false
        // The in-memory copy is replaced before the store is updated, so a store error leaves
        // memory already changed.
        sessionInfos[sessionId] = info.copy(title = title)
        sessionStore?.updateSessionTitle(sessionId, title)
        return true
    }

    /**
     * Set or clear flag color on a session. Returns true if successful.
     */
    fun updateSessionColor(userId: String, sessionId: String, color: String?): Boolean {
        val info = sessionInfos[sessionId] ?: return false
        if (info.userId != userId) return false
        sessionInfos[sessionId] = info.copy(color = color)
        sessionStore?.updateSessionColor(sessionId, color)
        return true
    }

    /**
     * Update lastActiveAt.
     */
    fun touchSession(sessionId: String) {
        val info = sessionInfos[sessionId] ?: return
        val now = Instant.now()
        sessionInfos[sessionId] = info.copy(lastActiveAt = now.toString())
        // Memory and store get the same instant, as an ISO string and as epoch millis.
        sessionStore?.touchSession(sessionId, now.toEpochMilli())
    }

    /**
     * Update lastViewedAt.
     */
    fun touchViewed(sessionId: String) {
        val info = sessionInfos[sessionId] ?: return
        val now = Instant.now()
        sessionInfos[sessionId] = info.copy(lastViewedAt = now.toString())
        sessionStore?.touchViewed(sessionId, now.toEpochMilli())
    }

    /**
     * Auto-title: only sets if current title is still the default "chat yyyy-MM-dd..." pattern.
     */
    fun setAutoTitle(sessionId: String, message: String) {
        // A null title or one starting "chat 20" counts as default. The default from createSession
        // starts that way for years 2000-2099, so a user title with that prefix is also replaced.
        val info = sessionInfos[sessionId] ?: return
        // Only overwrite the default auto-generated title
        if (info.title != null && !info.title.startsWith("chat 20")) return
        val preview = message.replace('\n', ' ').trim()
        // Example: a 40-character message becomes its first 30 characters plus "...", 33 in total.
        val newTitle = if (preview.length > 30) preview.take(30) + "..." else preview
        sessionInfos[sessionId] = info.copy(title = newTitle)
        sessionStore?.updateSessionTitle(sessionId, newTitle)
    }

    /**
     * Explicit session end.
     * Delete disk sandbox + DB record + in-memory map + registry cleanup.
     */
    fun endSession(userId: String, sessionId: String) {
        // Cancel any pending jobs for this session
        try { JobRegistry.cancelSession(sessionId) } catch (_: Throwable) {}
        // 0. Persist session memory before cleanup
        persistSessionMemory(sessionId)
        // 1. Governor session end
        governor.endSession(sessionId)
        // 2. In-memory cleanup
        userSessions[userId]?.remove(sessionId)
        // persistSessionMemory has already run and the Governor session has ended. The memory step
        // needs both the Governor session and this title, so it must stay before this removal.
        sessionInfos.remove(sessionId)
        pendingRestore.remove(sessionId)
        // 3. DB delete
        sessionStore?.deleteSession(sessionId)
        // 4. SwissKnifeContextRegistry cleanup
        SwissKnifeContextRegistry.remove(sessionId)
        // 5. Disk sandbox delete
        sandboxManager.cleanup(userId, sessionId, deleteFiles = true)
    }

    /**
     * Persist session episode as long-term memory.
     */
    private fun persistSessionMemory(sessionId: String) {
        // This looks up the Governor session directly. A session still pending lazy restore is not
        // in the Governor, so nothing is persisted for it.
        val service = memoryService ?: return
        val session = governor.getSession(sessionId) ?: return
        val info = sessionInfos[sessionId]
        try {
            val entry = service.summarizeSession(session, info?.title)
            if (entry != null) {
                println("[MEMORY] Saved episode for session $sessionId: ${entry.title.take(50)}")
            }
        } catch (e: Exception) {
            println("[MEMORY] Failed to persist session memory: ${e.message}")
        }
        // Auto-extract personal memory
        try {
            // Each memory step has its own try, so one failing step does not skip the others.
            // runBlocking holds the calling thread until the step finishes.
            runBlocking { governor.autoExtractMemory(session) }
        } catch (e: Exception) {
            println("[MEMORY] Auto-extract failed for session $sessionId: ${e.message}")
        }
        // Auto-record activity
        try {
            runBlocking { governor.autoRecordActivity(session) }
        } catch (e: Exception) {
            println("[MEMORY] Auto-activity failed for session $sessionId: ${e.message}")
        }
    }

    /**
     * Save conversation messages to DB, masking sensitive text in their content.
     */
    fun saveMessages(sessionId: String, messages: List<ConversationMessage>) {
        // An empty list never reaches the store.
        if (messages.isEmpty()) return
        val store = sessionStore ?: return
        // Content is masked before it is written, so a restored conversation carries the masked
        // text, not the original.
        val records = messages.map { msg ->
            MessageRecord(
                role = msg.role.name,
                content = CredentialMasker.maskSensitiveInText(msg.content),
                timestamp = msg.timestamp,
                metadata = msg.metadata
            )
        }
        store.saveMessages(sessionId, records)
    }

    // ── B-side names (the registry hands this manager out as sessions(), sessionStore(),
    //    sessionOwners(), sessionAccess(), sessionManager() and conversationManager) ──

    fun find(sessionId: String): ConversationSession? = getSession(sessionId)
    fun findSession(sessionId: String): ConversationSession? = getSession(sessionId)
    fun findOrRestoreSession(sessionId: String): ConversationSession? = getSession(sessionId)
    fun getConversation(sessionId: String): ConversationSession? = getSession(sessionId)
    fun ensureSession(sessionId: String): ConversationSession? = getSession(sessionId)
    fun forSession(sessionId: String?): ConversationSession? = sessionId?.let { getSession(it) }
    fun findRecord(sessionId: String): SessionInfo? = getSessionInfo(sessionId)
    fun isOwnedBy(userId: String, sessionId: String): Boolean = isOwner(userId, sessionId)
    fun canAccess(userId: String, sessionId: String): Boolean = isOwner(userId, sessionId)
    fun listByOwner(userId: String): List<SessionInfo> = listAllUserSessions(userId)
    fun setMessages(sessionId: String, messages: List<ConversationMessage>) = saveMessages(sessionId, messages)
    fun appendMessages(sessionId: String, messages: List<ConversationMessage>) = saveMessages(sessionId, messages)

    /**
     * Lazy restoration -- only index session metadata on startup.
     * Governor sessions are created on-demand when getSession() is called.
     */
    fun restoreSessions() {
        val store = sessionStore ?: return

        // 1. Load session records and index them as PENDING (lightweight -- no restore yet)
        val records = store.listSessions()
        if (records.isEmpty()) return

        for (record in records) {
            try {
                // Index in sessionInfos (for listAllUserSessions, isOwner, etc.)
                userSessions.computeIfAbsent(record.userId) { mutableSetOf() }.add(record.sessionId)
                // Epoch millis are converted to the same ISO-8601 form that createSession stores,
                // so listing output looks alike for new and restored sessions.
                val createdAt = Instant.ofEpochMilli(record.createdAt).toString()
                val lastActiveAt = Instant.ofEpochMilli(record.lastActiveAt).toString()
                val lastViewedAt = record.lastViewedAt?.let { Instant.ofEpochMilli(it).toString() }
                sessionInfos[record.sessionId] = SessionInfo(
                    sessionId = record.sessionId,
                    userId = record.userId,
                    createdAt = createdAt,
                    lastActiveAt = lastActiveAt,
                    title = record.title,
                    role = record.role,
                    projectId = record.projectId,
                    lastViewedAt = lastViewedAt,
                    color = record.color
                )
                // Mark as pending -- Governor session created on first access
                pendingRestore[record.sessionId] = record
            } catch (e: Exception) {
                // One bad record is logged and skipped; the rest are still indexed.
                println("[SESSION-RESTORE] Failed to index session ${record.sessionId}: ${e.message}")
            }
        }
        // The count is all records loaded, including any that failed to index.
        println("[SESSION-RESTORE] Indexed ${records.size} sessions (lazy \u2014 full restore on first access)")
    }

    /**
     * Restore lastAiaDocumentFile from message history.
     * Search reversed messages for the most recent ```aia block,
     * read the HTML file path of its first entry, and set it on the session context.
     */
    private fun restoreLastAiaDocument(session: ConversationSession, messages: List<ConversationMessage>) {
        // Find the most recent message containing ```aia
        val aiaBlock = messages.asReversed().asSequence()
            .filter { it.content.contains("```aia") }
            .map { msg ->
                val regex = Regex("""```aia\s*\n(.*?)\n```""", RegexOption.DOT_MATCHES_ALL)
                // The regex is lazy, so only the first aia block in a message is read. If the most
                // recent message that mentions ```aia doesn't match, firstOrNull yields null and
                // older messages are never tried.
                regex.find(msg.content)?.groupValues?.get(1)?.trim()
            }
            .firstOrNull() ?: return

        try {
            // Newlines between JSON tokens are just whitespace. Joining lines keeps parsing
            // working even if a raw newline ended up inside a string value.
            val compact = aiaBlock.replace('\n', ' ')
            // Only the first array entry is examined; a non-html first entry means nothing is
            // tracked.
            val item = Json.parseToJsonElement(compact).jsonArray.firstOrNull()?.jsonObject ?: return
            // Only an html entry with a path is tracked
            val type = item["type"]?.jsonPrimitive?.contentOrNull
            if (type != "html") return
            // Only the file name is kept, e.g. "out/docs/report.html" becomes "report.html".
            val path = item["path"]?.jsonPrimitive?.contentOrNull ?: return
            // Keep only the file name
            session.context.lastAiaDocumentFile = path.substringAfterLast('/')
            // Also restore request for title
            session.context.lastAiaDocumentRequest = item["title"]?.jsonPrimitive?.contentOrNull
            println("[SESSION-RESTORE] Last AIA document: ${session.context.lastAiaDocumentFile}")
        } catch (_: Exception) {
            // Document tracking is best-effort
        }
    }

    /**
     * Full session restoration -- called on first access via getSession().
     * Creates Governor session, loads messages, restores AIA state, prepares sandbox.
     */
    private fun restoreSessionFull(record: SessionRecord): ConversationSession? {
        // Without a store there is no history to load, so no session is rebuilt.
        val store = sessionStore ?: return null
        return try {
            // 1. Load conversation messages from DB
            val messageRecords = store.loadMessages(record.sessionId)
            // MessageRole.valueOf throws on an unknown name, which aborts the whole restore and
            // returns null. Stored names come from role.name in saveMessages.
            val conversationMessages = messageRecords.map { msg ->
                ConversationMessage(
                    role = MessageRole.valueOf(msg.role),
                    content = msg.content,
                    timestamp = msg.timestamp,
                    metadata = msg.metadata
                )
            }

            // 2. Re-create Governor session with conversation history
            val session = governor.restoreSession(
                sessionId = record.sessionId,
                projectId = record.projectId,
                userId = record.userId.toLongOrNull(),
                conversationHistory = conversationMessages,
                workflowState = record.workflowState
            )

            // 2-a. Restore pipeline state from JSON
            val pipelineJson = record.aiaState
            // A null or blank aiaState leaves the draftSpec produced by restoreSession unchanged.
            if (!pipelineJson.isNullOrBlank()) {
                session.draftSpec = AiaChain.restoreAiaState(session.draftSpec, pipelineJson)
                println("[SESSION-RESTORE] AIA state restored: phase=${session.draftSpec.aiaPhase}")
            }

            // 2-b. Restore lastAiaDocumentFile from recent AIA messages
            restoreLastAiaDocument(session, conversationMessages)

            // 3. Prepare sandbox directory (create if missing), scoped by projectId
            val sandboxInfo = sandboxManager.getOrCreateUserHome(
                record.userId, record.sessionId, record.projectId
            )

            // 4. Create SwissKnifeContext bound to sandbox
            // env vars: inject DB passwords from server environment for mysqldump etc.
            val skContext = SwissKnifeContext(
                workingDir = sandboxInfo.path,
                sandboxRoot = sandboxInfo.path,
                maxDiskBytes = sandboxInfo.maxDiskMB * 1024 * 1024
            )
            injectDbEnvVars(skContext)
            skContext.env.putAll(LocalFileTools.commandEnv(record.sessionId, record.userId).mapKeys { it.key.removePrefix("env:") })

            // 5. Store in session context + register in static registry
            session.context.swissKnifeContext = skContext
            // The context is registered only after history, AIA state and sandbox are ready. A
            // failure before this leaves nothing registered for the session.
            SwissKnifeContextRegistry.register(record.sessionId, skContext)

            println("[SESSION-RESTORE] Lazy restored: ${record.sessionId} (${messageRecords.size} messages)")
            session
        } catch (e: Exception) {
            println("[SESSION-RESTORE] Lazy restore failed for ${record.sessionId}: ${e.message}")
            null
        }
    }

    /**
     * Inject DB credentials from server environment into SwissKnifeContext.
     * This allows CLI tools like mysqldump to connect without passing passwords on the command line.
     */
    private fun injectDbEnvVars(ctx: SwissKnifeContext) {
        // Blank or unset variables are skipped, so the key is left absent rather than set to an
        // empty value.
        val dbPassword = System.getenv("SOLTEMEX_DB_PASSWORD")
        if (!dbPassword.isNullOrBlank()) {
            ctx.env["MYSQL_PWD"] = dbPassword
        }
        val dbUser = System.getenv("SOLTEMEX_DB_USER")
        if (!dbUser.isNullOrBlank()) {
            ctx.env["MYSQL_USER"] = dbUser
        }
        // Extract host/port from SOLTEMEX_AUDIT_DB_URL (or SOLTEMEX_PLATFORM_DB_URL)
        val dbUrl = System.getenv("SOLTEMEX_AUDIT_DB_URL") ?: System.getenv("SOLTEMEX_PLATFORM_DB_URL")
        if (dbUrl != null) {
            val hostMatch = Regex("://([^:/]+):(\\d+)/").find(dbUrl)
            if (hostMatch != null) {
                ctx.env["MYSQL_HOST"] = hostMatch.groupValues[1]
                ctx.env["MYSQL_TCP_PORT"] = hostMatch.groupValues[2]
            }
        }
    }
}
