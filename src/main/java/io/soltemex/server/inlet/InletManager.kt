package io.soltemex.server.inlet

import io.soltemex.audit.AuditStore
import io.soltemex.governor.ConversationalGovernor
import io.soltemex.inlet.BotProfile
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.InletSenderMappingStore
import io.soltemex.inlet.InletStore
import io.soltemex.platform.store.PlatformStore
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.PluginRegistry
import io.soltemex.server.policy.ProjectPolicyChecker
import io.soltemex.server.routes.ChatResumeJobs
import io.soltemex.server.session.SessionManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Inlet Manager — inlet 채널 리스너 생명주기를 관리한다.
 *
 * 서버 시작 시 활성 inlet을 로딩하여 리스너를 기동하고,
 * 메시지 수신 시 정책 체크 → 사용자/세션 해석 → chat() 호출 → 응답 전송을 수행한다.
 *
 * @param sessionManager 세션 관리자 (세션 생성/조회)
 * @param governor 대화형 거버너 (chat() 호출)
 * @param platformStore 플랫폼 스토어 (users 해석)
 * @param inletStore 인렛 설정 스토어 (활성 인렛 로딩)
 * @param auditStore 감사 스토어 (정책 체크)
 * @param pluginRegistry INLET 플러그인 인스턴스 조회
 *
 * @see InletListener 채널별 리스너 인터페이스
 */
class InletManager(
    private val sessionManager: SessionManager,
    private val governor: ConversationalGovernor,
    private val platformStore: PlatformStore?,
    private val inletStore: InletStore?,
    private val auditStore: AuditStore?,
    private val pluginRegistry: PluginRegistry? = null,
    /**
     * 발신자 → 사용자 매핑 조회용 스토어.
     *
     * inbound 처리 시 `findMapping(inletId, senderId)` 호출.
     * null 이면 config 의 targetUserId / createdByUserId 로 fallback 한다.
     */
    private val senderMappingStore: InletSenderMappingStore? = null,
) {
    /** 활성 리스너: inletId → InletListener */
    private val listeners = ConcurrentHashMap<Long, InletListener>()

    /** 발신자 세션 캐시 (projectId:channelType:senderId → sessionId) */
    private val senderSessions = ConcurrentHashMap<String, String>()

    /**
     * Extra fields in stored botProfileJson are ignored rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * 서버 시작 시 활성 inlet을 로딩하여 리스너 기동.
     */
    fun startAll() {
        val store = inletStore
        if (store == null) {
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
                startListener(config)
            } catch (e: Exception) {
                println("[INLET] Failed to start inlet ${config.inletId} (${config.channelType}): ${e.message}")
            }
        }

        println("[INLET] Started ${listeners.size} inlet listener(s)")
    }

    /**
     * 모든 리스너 중지 (서버 셧다운 시).
     */
    fun stopAll() {
        for ((inletId, listener) in listeners) {
            try {
                // Listeners are stopped one at a time, each blocking until done. One failure does
                // not prevent stopping the rest, and the map is cleared either way.
                kotlinx.coroutines.runBlocking { listener.stop() }
                println("[INLET] Stopped inlet $inletId")
            } catch (e: Exception) {
                println("[INLET] Error stopping inlet $inletId: ${e.message}")
            }
        }
        listeners.clear()
    }

    /**
     * 개별 인렛 리스너 기동.
     */
    fun startListener(config: InletConfig) {
        val listener = createListener(config) ?: run {
            println("[INLET] No INLET-kind plugin found for channelType='${config.channelType}'")
            return
        }
        // The listener is stored only after start() returns. If start throws, nothing is recorded,
        // and startAll logs the error and goes on.
        runBlocking { listener.start() }
        listeners[config.inletId] = listener
        println("[INLET] Started: ${config.channelType} (inletId=${config.inletId}, projectId=${config.projectId})")
    }

    /**
     * 개별 인렛 리스너 중지.
     */
    fun stopListener(inletId: Long) {
        // The entry is removed before stop(), so a stop that throws still leaves the inlet
        // untracked.
        val listener = listeners.remove(inletId) ?: return
        runBlocking { listener.stop() }
        println("[INLET] Stopped inlet $inletId")
    }

    /**
     * 리스너 실행 상태 확인.
     */
    fun isRunning(inletId: Long): Boolean = listeners[inletId]?.isRunning() ?: false

    /**
     * 기존 리스너 인스턴스 조회.
     */
    fun getListener(inletId: Long): InletListener? = listeners[inletId]

    /**
     * 인바운드 메시지 처리 — 리스너가 호출하는 콜백.
     *
     * 정책 체크 → 사용자/세션 해석 → chat() 호출 → 응답 전송.
     */
    suspend fun onInboundMessage(
        inletId: Long,
        event: InboundEvent,
        responseSender: InletResponseSender,
    ) {
        // 1. InletConfig 조회
        val config = inletStore?.findById(inletId) ?: run {
            println("[INLET] Config not found for inletId=$inletId")
            return
        }

        // Messages for an inactive inlet are dropped without any reply to the sender.
        if (!config.isActive) {
            return
        }

        // 2. BotProfile 파싱
        val botProfile = try {
            // Malformed profile JSON falls back to a default BotProfile instead of dropping the
            // message.
            json.decodeFromString<BotProfile>(config.botProfileJson)
        } catch (_: Exception) {
            BotProfile()
        }

        // 3. 정책 체크 (일일 한도)
        if (platformStore != null && auditStore != null) {
            // The daily limit is checked only when both platformStore and auditStore are present.
            val policyResult = ProjectPolicyChecker.checkDailyLimit(config.projectId, platformStore, auditStore)
            if (!policyResult.allowed) {
                responseSender.sendReply(
                    event.replyTo,
                    "일일 요청 한도를 초과했습니다. 내일 다시 시도해주세요.",
                )
                return
            }
        }

        // 4. 역할 & 대상 사용자 해석
        //    역할은 봇 프로필의 권한레벨(permissionLevel)로 결정.
        val role = if (botProfile.permissionLevel.uppercase() == "OPERATOR") "OPERATOR" else "VIEWER"

        // 대상 사용자 해석:
        //   → senderMappingStore.findMapping(inletId, senderId)?.targetUserId
        //   → 없으면 config.targetUserId
        //   → 없으면 config.createdByUserId
        val mappingTargetUserId = senderMappingStore?.findMapping(inletId, event.senderId)?.targetUserId
        // An explicit sender mapping wins, then the inlet's targetUserId, then the user who
        // created the inlet.
        val targetUserId = mappingTargetUserId
            ?: config.targetUserId
            ?: config.createdByUserId
        if (targetUserId == null) {
            // 대상 사용자도 creator도 없으면 어느 사용자 권한으로 처리할지 알 수 없으므로 거부한다.
            println(
                "[INLET] inletId=$inletId sender=${event.senderId} → " +
                    "target user 미매핑 (reject for governance)",
            )
            responseSender.sendReply(
                event.replyTo,
                "이 봇이 아직 사용자 권한에 매핑되지 않았습니다. 관리자에게 inlet 등록을 요청해 주세요.",
            )
            return
        }
        // With no platformStore, or a user id that is not found, targetUser is null and the
        // message is processed. Only a user that is found and inactive is rejected.
        val targetUser = platformStore?.findUserById(targetUserId)

        // 비활성 사용자는 거부
        if (targetUser != null && !targetUser.isActive) {
            println(
                "[INLET] inletId=$inletId targetUserId=$targetUserId is inactive — reject"
            )
            responseSender.sendReply(
                event.replyTo,
                "연결된 사용자 계정이 비활성화 상태입니다. 관리자에게 문의해 주세요.",
            )
            return
        }
        val effectiveUserId = "user:$targetUserId"
        println(
            "[INLET] inletId=$inletId sender=${event.senderId} → soltemex userId=$targetUserId " +
                "(mapping=${if (mappingTargetUserId != null) "explicit" else "default"})",
        )

        // The key holds the inletId, so one sender reaching two inlets of the same project and
        // channel type gets one session per inlet. For example, projectId 7, inlet 3 and sender 42
        // give "7:3:<channelType>:42".
        val sessionKey = "${config.projectId}:$inletId:${event.channelType}:${event.senderId}"
        // The lambda runs only when the key is not cached, so bot profile facts are written once,
        // when the session is created. Later profile edits reach a sender only after the key is
        // removed and a new session is made.
        val sessionId = senderSessions.getOrPut(sessionKey) {
            val session = sessionManager.createSession(
                userId = effectiveUserId,
                role = role,
                projectId = config.projectId,
            )
            // 시스템 프롬프트 + 제한을 세션 facts에 저장
            val sysPrompt = botProfile.systemPrompt
            if (!sysPrompt.isNullOrBlank()) {
                session.context.facts["inletSystemPrompt"] = sysPrompt
            }
            session.context.facts["inletId"] = inletId.toString()
            session.context.facts["inletChannelType"] = event.channelType
            session.context.facts["inletLevel"] = botProfile.level
            session.context.facts["inletPermissionLevel"] = botProfile.permissionLevel
            if (botProfile.allowedDomains.isNotEmpty()) {
                session.context.facts["inletAllowedDomains"] = botProfile.allowedDomains.joinToString(",")
            }
            if (botProfile.allowedMethods.isNotEmpty()) {
                session.context.facts["inletAllowedMethods"] = botProfile.allowedMethods.joinToString(",")
            }
            session.sessionId
        }

        // 5. 대화턴 제한 체크
        val currentSession = governor.getSession(sessionId)
        // If the governor no longer knows the cached session, the turn check is skipped and chat()
        // still gets that id.
        if (currentSession != null) {
            // History holds user and assistant entries, so 7 entries count as 3 turns. With
            // maxTurns = 3, that next message is refused.
            val turnCount = currentSession.history.size / 2 // user + assistant = 1 turn
            if (turnCount >= botProfile.maxTurns) {
                responseSender.sendReply(
                    event.replyTo,
                    "대화 턴 제한(${botProfile.maxTurns}회)에 도달했습니다.",
                )
                // Dropping the key makes the sender's next message create a fresh session, which
                // restarts the turn count.
                senderSessions.remove(sessionKey)
                return
            }
        }

        // 6. 처리 요청이면 접수 확인 메시지 먼저 전송
        val needsAck = isProcessingRequest(event.message)
        if (needsAck) {
            val ackMessage = buildAckMessage(event.message, event.senderName)
            responseSender.sendReply(event.replyTo, ackMessage)
        }

        // 7. chat() 호출
        try {
            // Role is OPERATOR only when the profile's permissionLevel equals "OPERATOR" ignoring
            // case. Any other value, including empty, gives VIEWER.
            // The turn runs on the target user's own LLM setting, resolved as for their chat.
            val provider = ChatResumeJobs.providerFor(sessionId, targetUserId.toString())
            val response = governor.chat(sessionId, event.message, userId = effectiveUserId, userRole = role, provider = provider)

            // A blank reply is replaced with fixed text before technical details are stripped.
            val replyText = response.message.ifBlank { "처리되었습니다." }
                .let { stripTechnicalDetails(it) }
            responseSender.sendReply(event.replyTo, replyText)
        } catch (e: Exception) {
            println("[INLET] Error processing message: ${e.message}")
            responseSender.sendReply(
                event.replyTo,
                "죄송합니다, 처리 중 문제가 발생했습니다. 잠시 후 다시 시도해주세요.",
            )
        }
    }

    /**
     * 메시지가 처리 요청인지 메시지 길이로 판단.
     */
    private fun isProcessingRequest(message: String): Boolean {
        // Messages of 30 or more characters after trimming get an acknowledgement before chat()
        // runs.
        val lower = message.trim().lowercase()
        // 30자 미만의 짧은 메시지는 처리 요청으로 보지 않음
        if (lower.length < 30) return false
        return true
    }

    private fun buildAckMessage(userMessage: String, senderName: String): String {
        // 고정 메시지로 즉시 응답
        return "네, 확인해 볼게요. 잠시만요..."
    }

    // ---- 응답 정제 ----

    /**
     * 기술적 디테일(HLW Workflow, JSON 노드 정의, Executor failed 등)을 응답에서 제거.
     */
    private fun stripTechnicalDetails(message: String): String {
        var result = message
        // 각 마커 이후 모든 것 제거
        val markers = listOf("=== HLW Workflow:", "=== HLW Node Details", "=== Final Variables")
        for (marker in markers) {
            val idx = result.indexOf(marker)
            // A marker at index 0 is left in place, so output made only of workflow details is not
            // cut to an empty string.
            if (idx > 0) {
                result = result.substring(0, idx).trimEnd()
            }
        }
        // JSON 블록 제거: { ... "version": ... } 같은 패턴
        result = result.replace(Regex("""\{[\s\S]*?"version"\s*:\s*"[^"]*"[\s\S]*?\n\}"""), "").trim()
        // "Executor failed:" 메시지를 한국어로 대체
        result = result.replace(Regex("""Executor failed: [^\n]+"""), "실행 중 오류가 발생했습니다")
        // If cutting at markers, removing version-bearing JSON blocks and replacing executor
        // errors leaves only whitespace, the unmodified message is returned.
        return result.ifBlank { message } // 빈 문자열이면 원본 반환
    }

    // ---- Listener 팩토리 ----

    private fun createListener(config: InletConfig): InletListener? {
        val registry = pluginRegistry ?: run {
            println("[INLET] PluginRegistry not available")
            return null
        }

        // The plugin is looked up by the lowercased channel type, so the stored channelType's case
        // does not matter.
        val plugin = registry.get(config.channelType.lowercase()) ?: run {
            println("[INLET] Plugin '${config.channelType}' not loaded")
            return null
        }

        if (PluginKind.INLET !in plugin.plugin.kinds) {
            println("[INLET] Plugin '${config.channelType}' does not declare INLET kind (kinds=${plugin.plugin.kinds})")
            return null
        }

        // 수신 메시지를 이 inlet 의 onInboundMessage 로 전달하는 콜백
        return plugin.plugin.createInletListener(config) { event, responseSender ->
            onInboundMessage(config.inletId, event, responseSender)
        }
    }
}
