package io.soltemex.server.inlet

import io.soltemex.audit.AuditStore2
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.inlet.BotProfile
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.InletSenderMappingStore
import io.soltemex.inlet.InletStore
import io.soltemex.platform.store.PlatformRepository
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.PluginRegistry
import io.soltemex.server.quota.QuotaChecker
import io.soltemex.server.session.SessionManager2

import java.util.concurrent.ConcurrentHashMap

import kotlinx.serialization.json.Json

/**
 * Manages lifecycle of all active inlet listeners.
 *
 * On startup, loads all active InletConfigs from InletStore,
 * finds the matching INLET-kind plugin from PluginRegistry,
 * creates the listener, and starts it.
 *
 * Identity flow:
 *   sender.id → InletSenderMapping (primary) OR InletConfig.targetUserId / createdByUserId (fallback)
 *   → reject if none is set. No anonymous default.
 *   → soltemex userId → process as that user
 */
class InletManager2(
    private val sessions: SessionManager2,
    private val governor: ConversationalGovernor,
    private val userStore: PlatformRepository?,
    private val inletStore: InletStore?,
    private val auditLog: AuditStore2?,
    /** Plugin registry for finding INLET-kind plugins. */
    private val pluginRegistry: PluginRegistry? = null,
    /** per-(inlet, sender) 매핑. null이면 InletConfig의 기본 사용자만 사용. */
    private val senderMappings: InletSenderMappingStore? = null
) {

    private val listeners = ConcurrentHashMap<Long, InletListener>()

    // channelSessionKey → soltemex sessionId
    private val sessionIds = ConcurrentHashMap<String, String>()

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Start all active inlet listeners from the DB.
     */
    fun startAll() {
        val store = inletStore ?: run {
            println("[INLET] InletStore not available — skipping")
            return
        }
        val activeConfigs = store.listActive()
        if (activeConfigs.isEmpty()) {
            println("[INLET] No active inlets configured")
            return
        }

        for (config in activeConfigs) {
            try {
                startInlet(config)
            } catch (e: Exception) {
                println("[INLET] Failed to start inlet ${config.inletId} (${config.channelType}): ${e.message}")
            }
        }
        // Counts every registered listener, including any started before this call.
        println("[INLET] Started ${listeners.size} inlet listener(s)")
    }

    /**
     * Stop all running listeners (for graceful shutdown).
     */
    fun stopAll() {
        for ((inletId, listener) in listeners) {
            try {
                // Listeners are stopped one at a time, each blocking the calling thread.
                kotlinx.coroutines.runBlocking { listener.stop() }
                println("[INLET] Stopped inlet $inletId")
            } catch (e: Exception) {
                println("[INLET] Error stopping inlet $inletId: ${e.message}")
            }
        }
        // Cleared even for listeners whose stop threw, so they are no longer tracked.
        listeners.clear()
    }

    /**
     * Start a single inlet listener from config.
     */
    fun startInlet(config: InletConfig) {
        val listener = findListener(config)
        if (listener == null) {
            println("[INLET] No INLET-kind plugin found for channelType='${config.channelType}'")
            return
        }
        // Blocks until start completes. If start throws, the listener is never registered.
        kotlinx.coroutines.runBlocking { listener.start() }
        listeners[config.inletId] = listener
        println("[INLET] Started: ${config.channelType} (inletId=${config.inletId}, projectId=${config.projectId})")
    }

    /**
     * Stop a single inlet listener.
     */
    fun stopInlet(inletId: Long) {
        val listener = listeners.remove(inletId) ?: return
        kotlinx.coroutines.runBlocking { listener.stop() }
        println("[INLET] Stopped inlet $inletId")
    }

    /**
     * Check if an inlet listener is running.
     */
    fun isRunning(inletId: Long): Boolean = listeners[inletId]?.isRunning() == true

    /**
     * Get listener.
     */
    fun getListener(inletId: Long): InletListener? = listeners[inletId]

    // ─── Inbound Message Handling ─────────────────────────────────────

    /**
     * Handle inbound channel message.
     *
     * Complete flow:
     * 1. InletConfig lookup + active check
     * 2. BotProfile parsing
     * 3. Daily request quota check via QuotaChecker
     * 4. Permission resolution from BotProfile
     * 5. Target user resolution: InletSenderMapping (sender-distinct) → InletConfig.targetUserId / createdByUserId (fallback) → reject
     * 6. SessionManager2.createSession()
     * 7. Apply BotProfile: level + systemPrompt + allowedDomains/Methods via metadata
     * 8. governor.process()
     * 9. sender.sendReply()
     */
    suspend fun handleInbound(
        inletId: Long,
        event: InboundEvent,
        sender: InletResponseSender
    ) {
        val config = inletStore?.findById(inletId)
        if (config == null) {
            println("[INLET] Config not found for inletId=$inletId")
            return
        }

        // An inactive inlet drops the message without replying. The config is re-read on every
        // message, so deactivation takes effect without restarting the listener.
        if (!config.isActive) return

        // 2. Parse BotProfile
        val profile = try {
            // A malformed or incompatible profile falls back to BotProfile defaults rather than
            // rejecting the message.
            json.decodeFromString(BotProfile.serializer(), config.botProfileJson)
        } catch (_: Exception) {
            BotProfile()
        }

        // 3. Daily request quota check
        if (userStore != null && auditLog != null) {
            val check = QuotaChecker.checkProjectDailyRequests(
                config.projectId,
                userStore,
                auditLog
            )
            if (!check.isAllowed) {
                sender.sendReply(event.replyTo, "일일 요청 한도를 초과했습니다. 내일 다시 시도해주세요.")
                return
            }
        }

        // 4. Permission level from BotProfile
        val permissionLevel = when (profile.permissionLevel.uppercase()) {
            "VIEWER" -> "VIEWER"
            "OPERATOR" -> "OPERATOR"
            else -> "VIEWER"
        }

        // 5. Target soltemex user resolution — no anonymous default.
        //
        // Tier 1 (explicit): InletSenderMapping(inletId, senderId) → targetUserId
        //   — distinct senderIds route to distinct soltemex users.
        // Tier 2 (fallback): InletConfig.targetUserId, then InletConfig.createdByUserId.
        // Tier 3 (reject): none present.
        val mappedUserId: Long? = senderMappings
            ?.findMapping(inletId, event.senderId)
            ?.targetUserId
        // Order matters: a per-sender mapping wins over the inlet's targetUserId, which wins over
        // createdByUserId.
        val targetUserId = mappedUserId
            ?: config.targetUserId
            ?: config.createdByUserId
        if (targetUserId == null) {
            println("[INLET] inletId=$inletId sender=${event.senderId} → target user 미매핑 (reject for governance)")
            sender.sendReply(
                event.replyTo,
                "이 봇이 아직 사용자 권한에 매핑되지 않았습니다. 관리자에게 inlet 등록을 요청해 주세요."
            )
            return
        }
        // A target user that is found must be active.
        val targetUser = userStore?.findUserById(targetUserId)
        // Only a user that is found and inactive is rejected. A missing userStore or an unknown id
        // lets the message through.
        if (targetUser != null && !targetUser.isActive) {
            println("[INLET] inletId=$inletId targetUserId=$targetUserId is inactive — reject")
            sender.sendReply(event.replyTo, "연결된 사용자 계정이 비활성화 상태입니다. 관리자에게 문의해 주세요.")
            return
        }

        val effectiveUserId = "user:$targetUserId"
        val source = if (mappedUserId != null) "explicit" else "default"
        println("[INLET] inletId=$inletId sender=${event.senderId} → soltemex userId=$targetUserId (mapping=$source)")

        // 6. Manage session: conversation multi-turn — same inlet+channel+sender → same session
        val channelKey = "${config.projectId}:$inletId:${event.channelType}:${event.senderId}"
        // On a ConcurrentHashMap, getOrPut can run this block more than once when first messages
        // for one key arrive together; only one resulting session id is stored and returned to
        // every caller.
        val sessionId = sessionIds.getOrPut(channelKey) {
            // BotProfile settings below reach only a newly created session. Later profile edits
            // apply to a sender once the key is dropped at the turn limit.
            val session = sessions.createSession(effectiveUserId, permissionLevel, config.projectId)

            // 7. Apply BotProfile → session metadata
            val sessionMetadata = session.store.metadata

            // System prompt override
            val systemPrompt = profile.systemPrompt
            if (!systemPrompt.isNullOrBlank()) {
                sessionMetadata["inletSystemPrompt"] = systemPrompt
            }

            // Inlet routing metadata for conversation context
            sessionMetadata["inletId"] = inletId.toString()
            sessionMetadata["inletChannelType"] = event.channelType
            sessionMetadata["inletLevel"] = profile.level
            // Stores the raw profile value, not the normalized permissionLevel passed to the
            // session and the governor.
            sessionMetadata["inletPermissionLevel"] = profile.permissionLevel

            // Allowed domains/methods
            if (profile.allowedDomains.isNotEmpty()) {
                sessionMetadata["inletAllowedDomains"] = profile.allowedDomains.joinToString(",")
            }
            if (profile.allowedMethods.isNotEmpty()) {
                sessionMetadata["inletAllowedMethods"] = profile.allowedMethods.joinToString(",")
            }

            session.sessionId
        }

        // Check max turns
        val existingSession = governor.findSession(sessionId)
        // Counts one turn per two stored messages, assuming user/assistant pairs: 7 messages give
        // 3 turns. Dropping the key makes the sender's next message open a new session.
        if (existingSession != null && (existingSession.messages.size / 2) >= profile.maxTurns) {
            sender.sendReply(event.replyTo, "대화 턴 제한(${profile.maxTurns}회)에 도달했습니다.")
            sessionIds.remove(channelKey)
            return
        }

        // 7.5 Immediate reply for long messages
        if (isLongMessage(event.message)) {
            // Long messages therefore get two replies: this acknowledgement first, then the
            // governor result.
            sender.sendReply(event.replyTo, pendingReply(event.message, event.senderName))
        }

        // 8. Execute through Governor
        try {
            val result = governor.process(sessionId, event.message, userId = effectiveUserId, role = permissionLevel)
            val rawResponse = result.response
            val response = cleanOutput(
                when {
                    rawResponse.isNotBlank() -> rawResponse
                    else -> "처리되었습니다."
                }
            )

            // 9. Reply
            sender.sendReply(event.replyTo, response)

        } catch (e: Exception) {
            println("[INLET] Error processing message: ${e.message}")
            sender.sendReply(event.replyTo, "죄송합니다, 처리 중 문제가 발생했습니다. 잠시 후 다시 시도해주세요.")
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────

    private fun isLongMessage(message: String): Boolean {
        val normalized = message.trim().lowercase()
        // Length is taken after trimming, so surrounding whitespace does not count toward the
        // 30-character threshold.
        return normalized.length >= 30
    }

    private fun pendingReply(message: String, senderName: String): String {
        return "네, 확인해 볼게요. 잠시만요..."
    }

    private fun cleanOutput(text: String): String {
        var cleaned = text
        val hlwIdx = listOf("=== HLW Workflow:", "=== HLW Node Details", "=== Final Variables")
        for (marker in hlwIdx) {
            val idx = cleaned.indexOf(marker)
            // A marker at index 0 is ignored so the whole text is not cut away. Each marker cuts
            // at its own first occurrence, in list order.
            if (idx > 0) cleaned = cleaned.substring(0, idx).trimEnd()
        }
        // Lazily removes a brace block containing a "version" string field, up to the first
        // newline followed by "}".
        cleaned = cleaned.replace(Regex("""\{[\s\S]*?"version"\s*:\s*"[^"]*"[\s\S]*?\n\}"""), "").trim()
        cleaned = cleaned.replace(Regex("""Executor failed: [^\n]+"""), "실행 중 오류가 발생했습니다")
        // If stripping leaves nothing, the uncleaned text is returned instead of an empty reply.
        return cleaned.ifBlank { text }
    }

    /**
     * Find the appropriate InletListener for an InletConfig.
     *
     * Delegates to the plugin's [createInletListener].
     */
    private fun findListener(config: InletConfig): InletListener? {
        val registry = pluginRegistry ?: run {
            println("[INLET] PluginRegistry not available")
            return null
        }

        // Plugin lookup uses the lowercased channelType as the key.
        val entry = registry.get(config.channelType.lowercase())
        if (entry == null) {
            println("[INLET] Plugin '${config.channelType}' not loaded")
            return null
        }

        if (PluginKind.INLET !in entry.plugin.kinds) {
            println("[INLET] Plugin '${config.channelType}' does not declare INLET kind (kinds=${entry.plugin.kinds})")
            return null
        }

        // Plugin creates the listener from InletConfig
        return entry.plugin.createInletListener(config) { event, sender ->
            handleInbound(config.inletId, event, sender)
        }
    }
}
