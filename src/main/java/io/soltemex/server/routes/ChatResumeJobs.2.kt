package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondTextWriter
import io.ktor.util.cio.ChannelWriteException
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ActionOutcome
import io.soltemex.governor.ActionType
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.GovernorResult
import io.soltemex.governor.MessageRole
import io.soltemex.governor.PendingIntervention
import io.soltemex.governor.PendingMessage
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
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.SoltemexLlmKeyResolver

import java.io.IOException
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ─── Per-session job tracking ───
private val mutexes = ConcurrentHashMap<String, Mutex>()
private val jobs = ConcurrentHashMap<String, Job>()
private val jobStartTimes = ConcurrentHashMap<Job, Long>()
private val pendingMessages = ConcurrentHashMap<String, ConcurrentLinkedQueue<PendingMessage>>()
private val json = Json { coerceInputValues = true }
private const val maxPendingMessages = 3

// Track resume turn jobs so user messages can cancel autonomous resume turns
private val activeResumeJobs: MutableSet<Job> = java.util.concurrent.ConcurrentHashMap.newKeySet()

private const val resumeTimeoutMs = 540_000L  // 9분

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
    // Only resumeTurn records start times. Jobs registered by streamChat or withSessionLock report
    // the current time, so their elapsed time reads as zero.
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
    // Returns true whenever an entry exists, even if that job has already completed.
    val job = jobs[sessionId] ?: return false
    ServiceRegistry.governor().cancelSession(sessionId)
    job.cancel()
    return true
}

private fun nextPendingMessage(sessionId: String): PendingIntervention? {
    // Null means nothing pending, either because there is no queue or because it is empty. Poll
    // removes the message, so each one is handed over once.
    val queue = pendingMessages[sessionId] ?: return null
    val msg = queue.poll() ?: return null
    return PendingIntervention(msg.message)
}

/**
 * Pending message provider used by the resume turn's listener.
 */
private fun nextPendingMessageEvent(sessionId: String): PendingIntervention? {
    val queue = pendingMessages[sessionId] ?: return null
    val msg = queue.poll() ?: return null
    return PendingIntervention(msg.message)
}

/**
 * Runs a resume turn for a session with a synthetic query and stores the Governor's answer.
 */
suspend fun resumeTurn(sessionId: String, deviceId: String?, syntheticQuery: String, sessionNotice: String) {
    val governor = ServiceRegistry.governor()
    val conversation = ServiceRegistry.sessionStore().getConversation(sessionId) ?: return
    // Without a stored conversation the turn is skipped before taking the lock, and no
    // notification is saved.
    val lock = lockFor(sessionId)
    // Mutex로 직렬화 — 진행 중인 턴이 있으면 완료까지 대기한다.
    lock.withLock {
        val session = ServiceRegistry.sessionStore().getSession(sessionId)

        // 클라이언트별 LLM 프로바이더 해석
        val resumeSettingsStore = ServiceRegistry.settingsStore()
        // The provider is null when there is no settings store or no key resolves. A deviceId that
        // is not numeric gives a null platformUserId.
        val resumeLlmProvider = if (resumeSettingsStore != null) {
            val resolved = SoltemexLlmKeyResolver.resolve(
                workspaceId = session?.workspaceId(),
                platformUserId = deviceId?.toLongOrNull(),
                settingsStore = resumeSettingsStore,
            )
            if (resolved != null) {
                // Role precedence is the role selected in the session, then the resolved preferred
                // role, then the resolved default.
                val sessionRole = conversation.runtime().selectedRole() ?: resolved.preferredRole() ?: resolved.defaultRole()
                SoltemexLlmKeyResolver.createProvider(
                    resolved = resolved,
                    effectiveRole = sessionRole,
                    workspaceId = deviceId?.toLongOrNull(),
                    agentId = sessionId,
                )
            } else null
        } else null

        // Synchronized because the step listener can add steps while this coroutine reads the list
        // after processMessage.
        val resumeSteps = Collections.synchronizedList(mutableListOf<ActionOutcome>())
        // This replaces any existing step listener. The finally block clears it to null rather
        // than restoring the previous one.
        conversation.runtime().setStepListener { step ->
            resumeSteps.add(step)
        }

        // resume turn의 Job을 jobs에 등록 — finally에서 jobs.remove(sessionId, resumeJob)로 정리된다.
        val resumeJob = currentCoroutineContext()[Job]
        if (resumeJob != null) {
            jobs[sessionId] = resumeJob
            activeResumeJobs.add(resumeJob)
            jobStartTimes[resumeJob] = System.currentTimeMillis()
        }
        // 대기 중인 사용자 메시지를 넘겨주는 리스너 등록 — finally 블록에서 해제한다.
        conversation.runtime().setEventListener { nextPendingMessageEvent(sessionId) }

        try {
            println("[JOB] resume turn start — session ${sessionId.take(8)}")
            val resumeRole = session?.tokenRole()
            // The role comes from the session token. With no session the role is null.
            val result = governor.processMessage(
                sessionId,
                syntheticQuery,
                deviceId,
                resumeRole,
                resumeLlmProvider,
            )

            // Save steps
            val resumeStepsJson = if (resumeSteps.isNotEmpty()) {
                // If a step fails to serialize, stepsJson becomes null, so the answer is still
                // saved without steps.
                try {
                    val jsonSafe = resumeSteps.map { step ->
                        buildJsonObject {
                            put("stepId", step.stepId())
                            put("title", step.title())
                            put("status", step.status().name)
                            put("stepIndex", step.stepIndex())
                            step.durationMs()?.let { put("durationMs", it) }
                            step.summary()?.let { put("summary", it) }
                            step.job()?.jobId()?.let { put("jobId", it) }
                        }
                    }
                    Json.encodeToString(JsonArray.serializer(), JsonArray(jsonSafe))
                } catch (_: Throwable) { null }
            } else null

            // 재개 안내와 Governor 응답을 대화에 저장
            val msgsToSave = listOf(
                ConversationMessage(
                    role = MessageRole.GOVERNOR,
                    content = sessionNotice,
                ),
                ConversationMessage(
                    role = MessageRole.GOVERNOR,
                    content = result.message(),
                    stepsJson = resumeStepsJson,
                ),
            )
            // The notice and the answer are appended together, notice first.
            ServiceRegistry.sessionStore().appendMessages(sessionId, msgsToSave)

            // 알림에도 응답 요약 저장
            if (deviceId != null) {
                // No notification without a deviceId. The title is cut to 120 characters and the
                // body to 300.
                NotificationStore.save(Notification(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    type = "JOB_CONTINUED",
                    title = sessionNotice.take(120),
                    body = result.message().take(300),
                ))
            }

            println("[JOB] resume turn done — session ${sessionId.take(8)} steps=${resumeSteps.size}")
        } catch (e: CancellationException) {
            // 재개 턴이 취소된 경우(예: 새 사용자 메시지 도착) 이어하기를 멈췄다고 알린다.
            val ml = conversation.language()?.startsWith("ko") != false
            if (deviceId != null) {
                NotificationStore.save(Notification(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    type = "JOB_CONTINUED",
                    title = sessionNotice.take(120),
                    body = if (ml) "새로 보내신 요청을 먼저 처리하느라 이어하기를 멈췄습니다. 작업 결과는 작업 목록에 있습니다." else "Stopped continuing to handle your new message first. The job result is in the job list.",
                ))
            }
            throw e  // re-throw to preserve cancellation semantics
        } finally {
            // Resume turn 종료 시 리스너 정리
            conversation.runtime().setStepListener(null)
            // Both listeners are cleared to null even if a previous turn had set them.
            conversation.runtime().setEventListener(null)
            // Clean up — use atomic conditional removal to avoid removing a newer job
            if (resumeJob != null) {
                jobs.remove(sessionId, resumeJob)
                activeResumeJobs.remove(resumeJob)
                jobStartTimes.remove(resumeJob)
            }

            // Send failure notification for any pending messages that were not drained
            val leftover = pendingMessages.remove(sessionId)
            // Removing the whole queue means later messages start a fresh one. Anything still here
            // was never polled by the listener, so the device is told to resend.
            val leftoverMessages = leftover?.toList() ?: emptyList()
            // A null language counts as Korean: null != false is true.
            val ml = conversation.language()?.startsWith("ko") != false
            if (leftoverMessages.isNotEmpty() && deviceId != null) {
                NotificationStore.save(Notification(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    type = "JOB_FAILED",
                    title = if (ml) "보내신 메시지 ${leftoverMessages.size}건을 반영하지 못했습니다" else "${leftoverMessages.size} message(s) you sent were not applied",
                    body = leftoverMessages.joinToString("\n") { it.message } + if (ml) "\n다시 보내 주세요." else "\nPlease send again.",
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
        val conversation = ServiceRegistry.sessionStore().getConversation(sessionId)
        // Without a Job in context nothing is registered, and the finally block has nothing to
        // remove.
        val currentJob = currentCoroutineContext()[Job]
        if (currentJob != null) {
            jobs[sessionId] = currentJob
        }
        // Messages queued by streamChat during this block are handed over through this listener.
        conversation?.runtime()?.setEventListener { nextPendingMessage(sessionId) }
        try {
            block()
        } finally {
            conversation?.runtime()?.setEventListener(null)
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
    } else {
        val existing = currentJob
        if (existing != null && existing.isActive) {
            val pending = pendingMessages.getOrPut(sessionId) { ConcurrentLinkedQueue() }
            // At most maxPendingMessages (3) wait per session. A fourth message is not queued and
            // gets an empty event stream with no notification.
            if (pending.size >= maxPendingMessages) {
                call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                }
                return
            }
            pending.add(PendingMessage(request.message))
            // The queued message is answered by the running turn, which polls it through its event
            // listener. This request only gets an empty stream that closes at once.
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
            }
            return
        }
    }

    // On the resume path this cancels the resume turn, whose catch block then tells the device it
    // stopped continuing. On the other path no active job is registered here, so cancelling an
    // inactive job changes nothing.
    jobs[sessionId]?.cancel()

    // Requires a Job in the calling coroutine context, or this throws NullPointerException.
    val thisJob = currentCoroutineContext()[Job]!!
    jobs[sessionId] = thisJob
    // The watchdog is registered before the stream opens.
    ServiceRegistry.chatWatchdog().register(sessionId)
    val startedAt = System.currentTimeMillis()

    try {
        call.respondTextWriter(contentType = ContentType.Text.EventStream) {
        }
    } catch (e: Exception) {
        // Cancellation is rethrown before the IO check so that a newer message cancelling this job
        // through jobs[sessionId]?.cancel() still ends it. Only write failures from a dropped
        // client are swallowed.
        if (e is CancellationException) throw e
        // 클라이언트 연결이 끊겨 쓰기가 실패한 경우만 로그를 남기고 넘어간다.
        if (e !is ChannelWriteException && e !is IOException) throw e
        println("[CHAT-SSE] response closed on a disconnected client (session ${sessionId.take(8)}): ${e::class.simpleName}")
    }
}

/**
 * LLM-based suggestion generation — returns up to 3 follow-up questions.
 * Uses the micro model. Returns an empty list on failure.
 */
private suspend fun generateSuggestions(sessionId: String): List<String> {
    val provider = ServiceRegistry.llmProvider() ?: return emptyList()
    val sessionStore = ServiceRegistry.sessionStore() ?: return emptyList()
    val conversation = sessionStore.getConversation(sessionId) ?: return emptyList()
    val history = conversation.recentMessages(4)
    // With no history there is nothing to base suggestions on, so no LLM call is made.
    if (history.isEmpty()) return emptyList()

    val prompt = "위 대화를 보고, 사용자가 다음에 할 확률이 높은 질문/요청 3개를 생성하라.\n각 줄에 하나씩, 번호 없이, 따옴표 없이 작성하라. 한국어로.\n\n" +
        history.takeLast(4).joinToString("\n") { "${it.role.name}: ${it.content}" }
    return try {
        val response = provider.call(LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = prompt,
            model = ServiceRegistry.modelSettings().micro,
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
        println("[SUGGESTIONS] Failed: ${e.message}")
        emptyList()
    }
}

fun toExecutionSummary(result: GovernorResult): ExecutionSummaryDto? {
    if (result.action() != ActionType.EXECUTE) return null
    val bp = result.blueprint() ?: return null
    val exec = result.execution() ?: return null
    val executionResults = exec.state().results()

    // Results are matched to steps by position. A step with no result at its index reports success
    // false and a duration of 0.
    val stepSummaries = bp.steps.mapIndexed { index, step ->
        val executionResult = executionResults.getOrNull(index)
        val stepOutput = exec.outputOf(step.stepId)
        StepSummaryDto(
            stepId = step.stepId,
            type = step.type.name,
            // 200자를 넘는 파라미터 값은 제외
            params = step.params.filterValues { it.length <= 200 },
            success = executionResult is ExecutionResult.Success,
            durationMs = executionResult?.meta?.durationMs ?: 0L,
            stdout = stepOutput?.stdout,
            stderr = stepOutput?.stderr,
            exitCode = stepOutput?.exitCode,
            error = (executionResult as? ExecutionResult.Failure)?.error?.message,
            artifacts = stepOutput?.artifacts?.mapValues { it.value.toString() } ?: emptyMap(),
        )
    }

    // totalDurationMs: sum of step durations
    val totalDurationMs = executionResults.sumOf { it.meta.durationMs }

    return ExecutionSummaryDto(
        blueprintId = bp.id,
        steps = stepSummaries,
        totalDurationMs = totalDurationMs,
        strategy = exec.strategy(),
        totalSteps = exec.totalSteps(),
    )
}

fun toFormCardDto(card: io.soltemex.governor.FormCard): FormCardDto = FormCardDto(
    id = card.id,
    title = card.title,
    description = card.description,
    fields = card.fields.map { toFormFieldDto(it) },
    actions = card.actions.map { action ->
        FormActionDto(
            id = action.id,
            label = action.label,
            style = action.style.name,
        )
    },
    layout = card.layout.name,
    handler = card.handler.name,
    serviceType = card.serviceType,
    probeEndpoint = card.probeEndpoint,
    probeFields = card.probeFields,
    guideUrl = card.guideUrl,
    // 다단계 진행 정보
    step = card.step,
    totalSteps = card.totalSteps,
)

/**
 * Used as an expression without else, this when must cover every FormField subtype. A new subtype
 * will not compile until a branch is added here.
 */
private fun toFormFieldDto(field: io.soltemex.governor.FormField): FormFieldDto = when (field) {
    is io.soltemex.governor.FormField.Text -> FormFieldDto(
        type = "text", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        multiline = field.multiline, maxLength = field.maxLength,
        pattern = field.pattern, patternMessage = field.patternMessage,
    )
    is io.soltemex.governor.FormField.Number -> FormFieldDto(
        type = "number", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        min = field.min, max = field.max, step = field.step,
    )
    is io.soltemex.governor.FormField.Select -> FormFieldDto(
        type = "select", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        options = field.options.map { toFormOptionDto(it) },
        multiple = field.multiple, defaultValue = field.defaultValue,
    )
    is io.soltemex.governor.FormField.Radio -> FormFieldDto(
        type = "radio", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        options = field.options.map { toFormOptionDto(it) },
    )
    is io.soltemex.governor.FormField.Checkbox -> FormFieldDto(
        type = "checkbox", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        defaultChecked = field.defaultChecked,
    )
    is io.soltemex.governor.FormField.Hidden -> FormFieldDto(
        type = "hidden", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        value = field.value,
    )
    is io.soltemex.governor.FormField.Password -> FormFieldDto(
        type = "password", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        maxLength = field.maxLength,
    )
    is io.soltemex.governor.FormField.Url -> FormFieldDto(
        type = "url", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
    )
    is io.soltemex.governor.FormField.ImageSelect -> FormFieldDto(
        type = "image_select", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        options = field.options.map { toFormOptionDto(it) },
        multiple = field.multiple, defaultValue = field.defaultValue,
        columns = field.columns,
    )
    is io.soltemex.governor.FormField.ColorPalette -> FormFieldDto(
        type = "color_palette", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        options = field.options.map { toFormOptionDto(it) },
        defaultValue = field.defaultValue,
        allowCustom = field.allowCustom,
    )
    is io.soltemex.governor.FormField.Slider -> FormFieldDto(
        type = "slider", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        min = field.min?.toDouble(), max = field.max?.toDouble(),
        step = field.step?.toDouble(),
        defaultValue = field.defaultValue?.toString(),
        unit = field.unit, showValue = field.showValue,
    )
    is io.soltemex.governor.FormField.RichCard -> FormFieldDto(
        type = "rich_card", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        options = field.options.map { toFormOptionDto(it) },
        multiple = field.multiple, columns = field.columns,
    )
    is io.soltemex.governor.FormField.Preview -> FormFieldDto(
        type = "preview", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        previewUrl = field.previewUrl, height = field.height,
        cssBindings = field.cssBindings,
    )
    is io.soltemex.governor.FormField.Segmented -> FormFieldDto(
        type = "segmented", name = field.name, label = field.label,
        required = field.required, hint = field.hint,
        options = field.options.map { toFormOptionDto(it) },
        defaultValue = field.defaultValue,
    )
}

private fun toFormOptionDto(option: io.soltemex.governor.FormOption): FormOptionDto = FormOptionDto(
    value = option.value,
    label = option.label,
    description = option.description,
    thumbnail = option.thumbnail,
    color = option.color,
    badge = option.badge,
    icon = option.icon,
)

/**
 * HLW 실행 결과를 클라이언트 전송용 요약으로 변환한다.
 * HLW 실행 결과가 없으면 null 을 반환한다.
 */
fun toHlwExecutionSummary(result: GovernorResult): HlwExecutionSummaryDto? {
    val hlw = result.hlwResult() ?: return null
    val nodeSummaries = hlw.nodeRecords().map { rec ->
        val status = when (rec.status()) {
            io.soltemex.hlw.model.HlwStatus.SUCCESS -> "ok"
            io.soltemex.hlw.model.HlwStatus.FAILED -> "fail"
            else -> "skip"
        }
        // output JSON 을 첫 2000자까지 문자열화해 대표값 제공
        val outJson = rec.output()?.toString()?.take(2_000)
        HlwNodeSummaryDto(
            id = rec.nodeId(),
            kind = rec.nodeType().name.lowercase(),
            status = status,
            latencyMs = rec.latencyMs(),
            costTokens = rec.detail() ?: rec.errorMessage(),
            outputJson = outJson,
        )
    }
    // Each variable is stringified and cut to 500 characters. For example, a 1,200-character value
    // becomes its first 500.
    val variables = hlw.context().variables.mapValues { (_, v) -> v.toString().take(500) }
    // An empty variable map is sent as null rather than as an empty object.
    return HlwExecutionSummaryDto(
        hlw.executionId(),
        hlw.finalNodeId(),
        hlw.status().name,
        nodeSummaries,
        hlw.totalLatencyMs(),
        variables.takeIf { it.isNotEmpty() },
    )
}
