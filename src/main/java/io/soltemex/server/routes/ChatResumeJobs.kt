package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondTextWriter
import io.ktor.util.cio.ChannelWriteException
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmProviderException
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ActionOutcome
import io.soltemex.governor.ActionType
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.ConversationResponse
import io.soltemex.governor.FormCard
import io.soltemex.governor.FormField
import io.soltemex.governor.FormOption
import io.soltemex.governor.InterventionCallback
import io.soltemex.governor.MessageRole
import io.soltemex.governor.PendingIntervention
import io.soltemex.governor.PendingMessage
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.server.background.Notification
import io.soltemex.server.background.NotificationStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.session.ChatRequest
import io.soltemex.server.dto.session.ExecutionSummaryDto
import io.soltemex.server.dto.session.FormActionDto
import io.soltemex.server.dto.session.FormCardDto
import io.soltemex.server.dto.session.FormFieldDto
import io.soltemex.server.dto.session.FormOptionDto
import io.soltemex.server.dto.session.HlwExecutionSummaryDto
import io.soltemex.server.dto.session.HlwNodeSummaryDto
import io.soltemex.server.dto.session.StepSummaryDto
import io.soltemex.server.dto.session.toDto
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.session.SessionEventStream
import java.io.IOException
import java.io.Writer
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The chat turns of the AI sessions: one turn at a time per session, streamed to the client over
 * SSE, with messages that arrive meanwhile queued for the running turn, and the resume turns that
 * continue a session after a background job.
 */
object ChatResumeJobs {

    /**
     * Shared encoder for SSE payloads, built with the SSE configuration below.
     */
    val json = Json(builderAction = SseJsonConfigurer)

    // ─── Per-session job tracking ───
    private val mutexes = ConcurrentHashMap<String, Mutex>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val jobStartTimes = ConcurrentHashMap<Job, Long>()
    private val pendingMessages = ConcurrentHashMap<String, ConcurrentLinkedQueue<PendingMessage>>()
    private const val maxPendingMessages = 3

    // Track resume turn jobs so user messages can cancel autonomous resume turns
    private val activeResumeJobs: MutableSet<Job> = ConcurrentHashMap.newKeySet()

    /**
     * The ConcurrentMap getOrPut inserts with putIfAbsent, so concurrent callers end up with the same
     * Mutex for a session.
     */
    private fun lockFor(sessionId: String): Mutex =
        mutexes.getOrPut(sessionId) { Mutex() }

    /**
     * 세션의 활성 job을 반환한다. 활성 상태가 아니면 null.
     */
    fun activeJob(sessionId: String): Job? = jobs[sessionId]?.takeIf { it.isActive }

    /**
     * 활성 세션(sessionId, jobStartMs) 페어 목록.
     * 시작 시각이 기록되지 않은 job은 현재 시각으로 채운다.
     */
    fun activeJobStarts(): List<Pair<String, Long>> {
        // Only resumeTurn and streamChat record start times; a job registered by withSessionLock
        // reports the current time, so its elapsed time reads as zero.
        return jobs.entries
            .filter { it.value.isActive }
            .map { (sid, job) -> sid to (jobStartTimes[job] ?: System.currentTimeMillis()) }
    }

    /**
     * 세션의 활성 job을 강제 취소한다.
     *  1. governor 쪽 세션 진행을 먼저 취소한다.
     *  2. 세션에 등록된 job을 cancel 한다.
     */
    fun cancelJob(sessionId: String): Boolean {
        // Returns true whenever an active entry exists.
        val job = jobs[sessionId]?.takeIf { it.isActive } ?: return false
        ServiceRegistry.governor().abortSessionWork(sessionId)
        job.cancel()
        return true
    }

    private fun nextPendingMessage(sessionId: String): PendingIntervention? {
        // Null means nothing pending, either because there is no queue or because it is empty. Poll
        // removes the message, so each one is handed over once.
        val queue = pendingMessages[sessionId] ?: return null
        val msg = queue.poll() ?: return null
        // Stored as it is handed to the turn, as the turn's own message is, so the history keeps it.
        ServiceRegistry.sessionManager.saveMessages(sessionId, listOf(ConversationMessage(MessageRole.USER, msg.message)))
        return PendingIntervention(msg.message)
    }

    /**
     * The session's LLM provider from the user's (or project's) LLM settings; null falls back to the
     * server's. The plan's refusal of the resolved config ([LlmProviderException]) is thrown.
     */
    internal fun providerFor(sessionId: String, userId: String?): LlmProvider? {
        val store = ServiceRegistry.platformStore ?: return null
        val info = ServiceRegistry.sessionManager.getSessionInfo(sessionId)
        val session = ServiceRegistry.sessionManager.getSession(sessionId)
        return runCatching {
            LlmKeyResolver.resolve(info?.projectId, userId?.toLongOrNull(), store)?.let { config ->
                val model = session?.context?.requestModel ?: config.governorModel ?: config.generatorModel
                LlmKeyResolver.createProvider(config, model, userId?.toLongOrNull(), sessionId)
            }
        }.getOrElse { if (it is LlmProviderException) throw it else null }
    }

    /** The finished steps of a turn as the JSON stored with the answer; null without steps. */
    private fun stepsJson(steps: List<ActionOutcome>): String? =
        if (steps.isEmpty()) null else runCatching {
            Json.encodeToString(
                JsonArray.serializer(),
                JsonArray(steps.map { st ->
                    buildJsonObject {
                        put("stepId", JsonPrimitive(st.stepId))
                        put("title", JsonPrimitive(st.title))
                        put("status", JsonPrimitive(st.status.name))
                        put("stepIndex", JsonPrimitive(st.stepIndex))
                        st.durationMs?.let { put("durationMs", JsonPrimitive(it)) }
                        st.summary?.let { put("summary", JsonPrimitive(it)) }
                        // jobId 가 있으면 함께 저장
                        st.detail?.jobId?.let { put("jobId", JsonPrimitive(it)) }
                    }
                })
            )
        }.getOrNull()

    /**
     * Runs a resume turn for a session with a synthetic query and stores the Governor's answer.
     */
    suspend fun resumeTurn(sessionId: String, deviceId: String?, syntheticQuery: String, sessionNotice: String) {
        val governor = ServiceRegistry.governor()
        val sessions = ServiceRegistry.sessionManager
        // Without a session the turn is skipped before taking the lock, and no notification is saved.
        val session = sessions.getSession(sessionId) ?: return
        val lock = lockFor(sessionId)
        // Mutex로 직렬화 — 진행 중인 턴이 있으면 완료까지 대기한다.
        lock.withLock {
            val info = sessions.getSessionInfo(sessionId)
            // 클라이언트별 LLM 프로바이더 해석
            val resumeLlmProvider = providerFor(sessionId, deviceId)

            // Synchronized because the step listener can add steps while this coroutine reads the list
            // after the turn.
            val resumeSteps = Collections.synchronizedList(mutableListOf<ActionOutcome>())
            // This replaces any existing step listener. The finally block clears it to null rather
            // than restoring the previous one.
            session.context.stepListener = FinishedStepCollector(resumeSteps)

            // resume turn의 Job을 jobs에 등록 — finally에서 jobs.remove(sessionId, resumeJob)로 정리된다.
            val resumeJob = currentCoroutineContext()[Job]
            if (resumeJob != null) {
                jobs[sessionId] = resumeJob
                activeResumeJobs.add(resumeJob)
                jobStartTimes[resumeJob] = System.currentTimeMillis()
            }
            // 대기 중인 사용자 메시지를 넘겨주는 리스너 등록 — finally 블록에서 해제한다.
            session.context.interventionCallback = InterventionCallback { nextPendingMessage(sessionId) }
            val isKo = session.sessionLanguage?.startsWith("ko") != false

            try {
                println("[JOB] resume turn start — session ${sessionId.take(8)}")
                val result = governor.resumeAfterJob(sessionId, syntheticQuery, deviceId, info?.role, resumeLlmProvider)

                // 재개 안내와 Governor 응답을 대화에 저장 — the notice first, so the history shows
                // why the turn continued.
                sessions.saveMessages(sessionId, listOf(
                    ConversationMessage(role = MessageRole.GOVERNOR, content = sessionNotice),
                    ConversationMessage(role = MessageRole.GOVERNOR, content = result.message, metadata = stepsJson(resumeSteps)),
                ))

                // 알림에도 응답 요약 저장 — no notification without a deviceId. The title is cut to
                // 120 characters and the body to 300.
                if (deviceId != null) {
                    NotificationStore.add(Notification(
                        userId = deviceId,
                        sessionId = sessionId,
                        type = "JOB_CONTINUED",
                        title = sessionNotice.take(120),
                        body = result.message.take(300),
                    ))
                }
                println("[JOB] resume turn done — session ${sessionId.take(8)} steps=${resumeSteps.size}")
            } catch (e: CancellationException) {
                // 재개 턴이 취소된 경우(예: 새 사용자 메시지 도착) 이어하기를 멈췄다고 알린다.
                if (deviceId != null) {
                    NotificationStore.add(Notification(
                        userId = deviceId,
                        sessionId = sessionId,
                        type = "JOB_CONTINUED",
                        title = sessionNotice.take(120),
                        body = if (isKo) "새로 보내신 요청을 먼저 처리하느라 이어하기를 멈췄습니다. 작업 결과는 작업 목록에 있습니다." else "Stopped continuing to handle your new message first. The job result is in the job list.",
                    ))
                }
                throw e  // re-throw to preserve cancellation semantics
            } finally {
                // Resume turn 종료 시 리스너 정리
                session.context.stepListener = null
                session.context.interventionCallback = null
                // Clean up — use atomic conditional removal to avoid removing a newer job
                if (resumeJob != null) {
                    jobs.remove(sessionId, resumeJob)
                    activeResumeJobs.remove(resumeJob)
                    jobStartTimes.remove(resumeJob)
                }

                // Send failure notification for any pending messages that were not drained
                val leftoverMessages = pendingMessages.remove(sessionId)?.toList() ?: emptyList()
                // Removing the whole queue means later messages start a fresh one. Anything still here
                // was never polled by the listener, so the device is told to resend.
                if (leftoverMessages.isNotEmpty() && deviceId != null) {
                    NotificationStore.add(Notification(
                        userId = deviceId,
                        sessionId = sessionId,
                        type = "JOB_FAILED",
                        title = if (isKo) "보내신 메시지 ${leftoverMessages.size}건을 반영하지 못했습니다" else "${leftoverMessages.size} message(s) you sent were not applied",
                        body = leftoverMessages.joinToString("\n") { it.message } + if (isKo) "\n다시 보내 주세요." else "\nPlease send again.",
                    ))
                }
            }
        } // end withLock
    }

    /**
     * 세션 잠금을 잡은 채 [block]을 실행한다. 실행 중에는 현재 Job을 세션에 등록하고
     * 대기 중인 사용자 메시지를 넘겨받는 리스너를 건다.
     */
    suspend fun <T> withSessionLock(sessionId: String, block: suspend () -> T): T {
        val lock = lockFor(sessionId)
        return lock.withLock {
            val session = ServiceRegistry.sessionManager.getSession(sessionId)
            // Without a Job in context nothing is registered, and the finally block has nothing to
            // remove.
            val currentJob = currentCoroutineContext()[Job]
            if (currentJob != null) {
                jobs[sessionId] = currentJob
            }
            // Messages queued by streamChat during this block are handed over through this listener.
            session?.context?.interventionCallback = InterventionCallback { nextPendingMessage(sessionId) }
            try {
                block()
            } finally {
                session?.context?.interventionCallback = null
                if (currentJob != null) {
                    // Conditional removal leaves an entry alone if a later job has replaced this one.
                    jobs.remove(sessionId, currentJob)
                }
            }
        }
    }

    suspend fun streamChat(
        call: ApplicationCall,
        sessionId: String,
        conn: UserPrincipal,
        request: ChatRequest,
        images: List<LlmImage>,
        turnLimit: Int,
    ) {
        // 활성 작업 중에 메시지가 도착한 경우:
        //  (1) 자율 재개 턴 중 → 재개 턴을 취소하고 이 메시지를 바로 처리
        //  (2) 사용자 턴 중 → 대기 큐에 넣고 응답을 닫는다 (큐가 가득 차면 넣지 않음)
        val currentJob = jobs[sessionId]
        if (currentJob != null && currentJob.isActive && activeResumeJobs.contains(currentJob)) {
            println("[JOB] user message during resume turn — cancelling resume turn for session ${sessionId.take(8)}")
        } else if (currentJob != null && currentJob.isActive) {
            val pending = pendingMessages.getOrPut(sessionId) { ConcurrentLinkedQueue() }
            // At most maxPendingMessages (3) wait per session. A fourth message is not queued and
            // is told to try again.
            if (pending.size >= maxPendingMessages) {
                call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                    QueueFullSseWriter(request, sessionId).writeTo(this)
                }
                return
            }
            pending.add(PendingMessage(request.message))
            // The queued message is answered by the running turn, which polls it through its
            // intervention callback. This request only gets an acknowledgement.
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                QueuedAckSseWriter(request, sessionId).writeTo(this)
            }
            return
        }

        // On the resume path this cancels the resume turn, whose catch block then tells the device it
        // stopped continuing.
        jobs[sessionId]?.cancel()

        // Requires a Job in the calling coroutine context, or this throws NullPointerException.
        val thisJob = currentCoroutineContext()[Job]!!
        // Waits for the session's running turn (a cancelled resume turn included) to finish first.
        val lock = lockFor(sessionId)
        lock.lock()
        jobs[sessionId] = thisJob
        jobStartTimes[thisJob] = System.currentTimeMillis()

        try {
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                streamTurn(this, sessionId, conn, request, images, turnLimit)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown before the IO check so that a newer message cancelling this job
            // through jobs[sessionId]?.cancel() still ends it. Only write failures from a dropped
            // client are swallowed.
            if (e is CancellationException) throw e
            // 클라이언트 연결이 끊겨 쓰기가 실패한 경우만 로그를 남기고 넘어간다.
            if (e !is ChannelWriteException && e !is IOException) throw e
            println("[CHAT-SSE] response closed on a disconnected client (session ${sessionId.take(8)}): ${e::class.simpleName}")
        } finally {
            jobs.remove(sessionId, thisJob)
            jobStartTimes.remove(thisJob)
            try {
                // Messages queued for this turn that it never polled are reported, not carried over.
                val leftoverMessages = pendingMessages.remove(sessionId)?.toList() ?: emptyList()
                if (leftoverMessages.isNotEmpty()) {
                    val isKo = ServiceRegistry.sessionManager.getSession(sessionId)?.sessionLanguage?.startsWith("ko") != false
                    NotificationStore.add(Notification(
                        userId = conn.userId,
                        sessionId = sessionId,
                        type = "JOB_FAILED",
                        title = if (isKo) "보내신 메시지 ${leftoverMessages.size}건을 반영하지 못했습니다" else "${leftoverMessages.size} message(s) you sent were not applied",
                        body = leftoverMessages.joinToString("\n") { it.message } + if (isKo) "\n다시 보내 주세요." else "\nPlease send again.",
                    ))
                }
            } finally {
                lock.unlock()
            }
        }
    }

    /**
     * One chat turn streamed to [out]: the writer job drains the session's event stream to the
     * client while the governor works, a heartbeat keeps the connection open, and the answer,
     * follow-up suggestions and the end mark close the stream.
     */
    private suspend fun streamTurn(
        out: Writer,
        sessionId: String,
        conn: UserPrincipal,
        request: ChatRequest,
        images: List<LlmImage>,
        turnLimit: Int,
    ) = coroutineScope {
        val governor = ServiceRegistry.governor()
        val sessions = ServiceRegistry.sessionManager
        val stream = SessionEventStream()
        val disconnected = AtomicBoolean(false)
        val mutex = Mutex()
        val writer = launch { writerJob(stream, disconnected, null, mutex, sessionId, out) }
        val heartbeat = launch { HeartbeatJob(mutex, disconnected, out).runSuspend(this) }
        val session = sessions.getSession(sessionId) ?: throw NoSuchElementException("Session not found: $sessionId")
        val steps = java.util.concurrent.CopyOnWriteArrayList<ActionOutcome>()
        session.context.stepListener = SessionEventTranslator(governor, stream, steps)
        session.context.tokenListener = TranslatedSender(stream, governor)
        session.context.progressListener = io.soltemex.governor.GovernorProgressListener { stream.onResult(it) }
        session.context.outputStreamListener = { tool, output -> stream.sendNotice(tool, output) }
        session.context.interventionCallback = InterventionCallback { nextPendingMessage(sessionId) }
        try {
            // The user's message is stored first, so the history keeps it even when the turn stops.
            sessions.saveMessages(sessionId, listOf(ConversationMessage(MessageRole.USER, request.message)))
            sessions.setAutoTitle(sessionId, request.message)
            sessions.touchSession(sessionId)
            val role = sessions.getSessionInfo(sessionId)?.role
            val response = governor.chat(sessionId, request.message, conn.userId, role, images, providerFor(sessionId, conn.userId))
            sessions.saveMessages(sessionId, listOf(
                ConversationMessage(MessageRole.GOVERNOR, response.message, metadata = stepsJson(steps))
            ))
            stream.updatePrompt("")
            stream.sendResponse(
                action = response.action.name,
                message = response.message,
                source = "governor",
                isFinal = true,
                errorMessage = response.error,
                sessionId = sessionId,
                summary = buildExecutionSummary(response),
                formCard = response.formCard?.toDto(),
                hlwSummary = buildHlwExecutionSummary(response),
                connectionPrompt = response.connectionPrompt?.toDto(),
                askingFor = response.askingFor,
                draftSpec = response.draftSpec,
                nextAction = response.nextAction?.name,
            )
            if (turnLimit > 0 && !disconnected.get()) {
                generateSuggestions(sessionId).takeIf { it.isNotEmpty() }?.let { stream.sendSuggestions(it) }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("[CHAT-SSE] turn failed (session ${sessionId.take(8)}): ${e.message}")
            stream.sendMessage(governor.renderMessage(e.message ?: e::class.simpleName ?: "error"))
        } finally {
            session.context.stepListener = null
            session.context.tokenListener = null
            session.context.progressListener = null
            session.context.outputStreamListener = null
            session.context.interventionCallback = null
            stream.sendChoices()
            stream.close()
            heartbeat.cancel()
        }
        writer.join()
    }

    /**
     * LLM-based suggestion generation — returns up to 3 follow-up questions.
     * Uses the micro model. Returns an empty list on failure.
     */
    internal suspend fun generateSuggestions(sessionId: String): List<String> {
        val provider = ServiceRegistry.llmProvider ?: return emptyList()
        val session = ServiceRegistry.sessionManager.getSession(sessionId) ?: return emptyList()
        val history = session.recentMessages(4)
        // With no history there is nothing to base suggestions on, so no LLM call is made.
        if (history.isEmpty()) return emptyList()
        val prompt = "위 대화를 보고, 사용자가 다음에 할 확률이 높은 질문/요청 3개를 생성하라.\n각 줄에 하나씩, 번호 없이, 따옴표 없이 작성하라. 한국어로.\n\n" +
            history.takeLast(4).joinToString("\n") { "${it.role.name}: ${it.content}" }
        return try {
            val response = provider.call(LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = ServiceRegistry.modelTiers.micro.ifBlank { provider.defaultModel },
                maxTokens = 150,
                systemPrompt = "Generate 3 follow-up prompts. One per line. No numbering. No quotes. Korean.",
            ))
            // Lines are trimmed, and lines starting with "-" or "*" are dropped. Lines outside 5..100
            // characters are discarded, and at most the first three survivors are returned, possibly
            // none.
            response.content.lines()
                .map { it.trim() }
                .filter { it.isNotBlank() && !it.startsWith("-") && !it.startsWith("*") }
                .map { it.removePrefix("- ").removePrefix("• ").trim() }
                .filter { it.length in 5..100 }
                .take(3)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            println("[SUGGESTIONS] Failed: ${e.message}")
            emptyList()
        }
    }
}

fun buildExecutionSummary(response: ConversationResponse): ExecutionSummaryDto? {
    if (response.action != ActionType.EXECUTE) return null
    val bp = response.blueprint ?: return null
    val execResult = response.executionResult ?: return null
    val runnerResults = execResult.runnerResult.results
    // Results are matched to steps by position. A step with no result at its index reports success
    // false and a duration of 0.
    val steps = bp.steps.mapIndexed { idx, step ->
        val result = runnerResults.getOrNull(idx)
        val stepOutput = execResult.getStepOutput(step.stepId)
        StepSummaryDto(
            stepId = step.stepId, stepType = step.type.name,
            // 200자를 넘는 파라미터 값은 제외
            params = step.params.filterValues { it.length <= 200 },
            success = result is ExecutionResult.Success,
            durationMs = result?.meta?.durationMs ?: 0,
            stdout = stepOutput?.stdout,
            stderr = stepOutput?.stderr,
            exitCode = stepOutput?.exitCode,
            error = (result as? ExecutionResult.Failure)?.error?.message,
            artifacts = stepOutput?.artifacts?.mapValues { it.value.toString() } ?: emptyMap()
        )
    }
    return ExecutionSummaryDto(
        blueprintId = bp.id, steps = steps,
        totalDurationMs = runnerResults.sumOf { it.meta.durationMs },
        successCount = execResult.successCount, failureCount = execResult.failureCount
    )
}

fun FormCard.toDto(): FormCardDto = FormCardDto(
    id = id, title = title, description = description,
    fields = fields.map { it.toDto() },
    actions = actions.map { FormActionDto(it.id, it.label, it.style.name) },
    layout = layout.name, handler = handler.name, serviceType = serviceType,
    probeEndpoint = probeEndpoint,
    probeFields = probeFields,
    guideUrl = guideUrl,
    // 다단계 진행 정보
    step = step,
    totalSteps = totalSteps
)

/**
 * Used as an expression without else, this when must cover every FormField subtype. A new subtype
 * will not compile until a branch is added here.
 */
private fun FormField.toDto(): FormFieldDto = when (this) {
    is FormField.Text -> FormFieldDto(type = "text", name = name, label = label, required = required, hint = hint, multiline = multiline, maxLength = maxLength, pattern = pattern, patternMessage = patternMessage)
    is FormField.Number -> FormFieldDto(type = "number", name = name, label = label, required = required, hint = hint, min = min, max = max, step = step)
    is FormField.Select -> FormFieldDto(type = "select", name = name, label = label, required = required, hint = hint, options = options.map { it.toDto() }, multiple = multiple, defaultValue = defaultValue)
    is FormField.Radio -> FormFieldDto(type = "radio", name = name, label = label, required = required, hint = hint, options = options.map { it.toDto() })
    is FormField.Checkbox -> FormFieldDto(type = "checkbox", name = name, label = label, required = required, hint = hint, defaultChecked = defaultChecked)
    is FormField.Hidden -> FormFieldDto(type = "hidden", name = name, label = label, required = required, hint = hint, value = value)
    is FormField.Password -> FormFieldDto(type = "password", name = name, label = label, required = required, hint = hint, maxLength = maxLength)
    is FormField.Url -> FormFieldDto(type = "url", name = name, label = label, required = required, hint = hint)
    // RICH — 타입 전용 필드를 실어 보낸다.
    is FormField.ImageSelect -> FormFieldDto(type = "image_select", name = name, label = label, required = required, hint = hint, options = options.map { it.toDto() }, multiple = multiple, defaultValue = defaultValue, columns = columns)
    is FormField.ColorPalette -> FormFieldDto(type = "color_palette", name = name, label = label, required = required, hint = hint, options = options.map { it.toDto() }, defaultValue = defaultValue, allowCustom = allowCustom)
    is FormField.Slider -> FormFieldDto(type = "slider", name = name, label = label, required = required, hint = hint, min = min, max = max, step = step, defaultValue = defaultValue?.toString(), unit = unit, showValue = showValue)
    is FormField.RichCard -> FormFieldDto(type = "rich_card", name = name, label = label, required = required, hint = hint, options = options.map { it.toDto() }, multiple = multiple, columns = columns)
    is FormField.Preview -> FormFieldDto(type = "preview", name = name, label = label, required = required, hint = hint, previewUrl = previewUrl, height = height, cssBindings = cssBindings)
    // RICH: 분류 필드 — 형제 RICH 패턴.
    is FormField.Segmented -> FormFieldDto(type = "segmented", name = name, label = label, required = required, hint = hint, options = options.map { it.toDto() }, defaultValue = defaultValue)
}

private fun FormOption.toDto(): FormOptionDto = FormOptionDto(value = value, label = label, description = description, thumbnail = thumbnail, color = color, badge = badge, icon = icon)

/**
 * HLW 실행 결과를 클라이언트 전송용 요약으로 변환한다.
 * HLW 실행 결과가 없으면 null 을 반환한다.
 */
fun buildHlwExecutionSummary(response: ConversationResponse): HlwExecutionSummaryDto? {
    val hlw = response.hlwExecution ?: return null
    return HlwExecutionSummaryDto(
        workflowId = hlw.workflowId, workflowName = hlw.workflowName,
        status = hlw.status.name,
        records = hlw.nodeRecords.map { r ->
            HlwNodeSummaryDto(
                nodeId = r.nodeId, type = r.nodeType.name.lowercase(),
                status = when (r.status) {
                    // Every status other than SUCCESS or FAILED is reported as "skip".
                    HlwStatus.SUCCESS -> "ok"
                    HlwStatus.FAILED -> "fail"
                    else -> "skip"
                },
                durationMs = r.durationMs, detail = r.error ?: r.selectedBranch,
                // output JSON 을 첫 2000자까지 문자열화해 대표값 제공
                output = (r.output)?.toString()?.take(2000)
            )
        },
        totalDurationMs = hlw.totalDurationMs,
        // Each variable is stringified and cut to 500 characters; an empty variable map is sent as
        // null rather than as an empty object.
        variables = hlw.context.variables.mapValues { it.value.toString().take(500) }.ifEmpty { null }
    )
}
