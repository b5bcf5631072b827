/*
 * Runs chat turns over SSE, one session at a time, and turns governor responses into transport
 * DTOs. A per-session Mutex serializes turns. sessionJobs records which coroutine owns a session's
 * current turn so it can be inspected, cancelled or replaced. A bounded pending queue holds
 * messages sent while a turn runs, and the governor pulls them through the session's
 * interventionCallback. handleChatSse chooses between queueing the message, refusing it, or
 * replacing the running turn. runJobResumeTurn runs a governor turn after a job, then saves its
 * messages and notifications. The remaining functions map execution, HLW and form data to DTOs and
 * ask a small model for follow-up prompts.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondTextWriter
import io.ktor.util.cio.ChannelWriteException
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmImage
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ActionType
import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.ConversationResponse
import io.soltemex.governor.FormCard
import io.soltemex.governor.FormField
import io.soltemex.governor.FormOption
import io.soltemex.governor.MessageRole
import io.soltemex.governor.PendingIntervention
import io.soltemex.governor.PendingMessage
import io.soltemex.governor.StepEvent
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
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.service.LlmKeyResolver
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * One lazily created Mutex per session id, shared by runJobResumeTurn and withSessionTurn so they
 * never overlap on the same session.
 */
private val sessionMutexes = ConcurrentHashMap<String, Mutex>()
/**
 * Maps a session id to the Job of its current turn. Entries are removed with remove(key, value),
 * so a finishing turn cannot erase the entry of a newer turn that replaced it.
 */
private val sessionJobs = ConcurrentHashMap<String, kotlinx.coroutines.Job>()
/**
 * Start time keyed by Job. Only runJobResumeTurn fills this map.
 */
private val sessionTurnStarted = ConcurrentHashMap<kotlinx.coroutines.Job, Long>()

private fun sessionMutex(sessionId: String): Mutex = sessionMutexes.getOrPut(sessionId) { Mutex() }

/**
 * A finished Job that is still in the map yields null, so callers only ever see a running turn.
 */
fun currentTurnOf(sessionId: String): Job? =
    sessionJobs[sessionId]?.takeIf { it.isActive }
/**
 * Turns started by handleChatSse or withSessionTurn have no recorded start, so they fall back to
 * the current time and look as if they just began.
 */
fun activeTurns(): List<Pair<String, Long>> =
    sessionJobs.entries.filter { it.value.isActive }.map { (sid, job) ->
        sid to (sessionTurnStarted[job] ?: System.currentTimeMillis())
    }

/**
 * FIFO of messages that arrived while a non-resume turn was running. The interventionCallback
 * polls one at a time, and runJobResumeTurn drains whatever is left in its finally block.
 */
private val pendingMessages = ConcurrentHashMap<String, java.util.concurrent.ConcurrentLinkedQueue<PendingMessage>>()

private val sseJsonShared = kotlinx.serialization.json.Json { SseJsonConfigurer.configure(this) }

/**
 * handleChatSse rejects a message once the queue already holds this many. With three queued, a
 * fourth gets the queue-full reply.
 */
private const val MAX_PENDING_MESSAGES = 3
/**
 * Marks Jobs that run resume turns. handleChatSse uses this to cancel such a turn for a new user
 * message instead of queueing behind it.
 */
private val resumeTurnJobs: MutableSet<kotlinx.coroutines.Job> = ConcurrentHashMap.newKeySet<kotlinx.coroutines.Job>()
private const val SESSION_LOCK_WAIT_TIMEOUT_MS = 540_000L  // 9분

/**
 * Returns silently for an unknown session. Otherwise it holds the session mutex for the whole
 * turn, so it waits until any turn already holding the lock finishes.
 */
suspend fun runJobResumeTurn(sessionId: String, userId: String?, prompt: String, note: String) {
    val governor = SoltemexRegistry.conversationalGovernor
    val session = SoltemexRegistry.sessionManager.getSession(sessionId) ?: return
    sessionMutex(sessionId).withLock {
        val info = SoltemexRegistry.sessionManager.getSessionInfo(sessionId)
        // The provider is null when there is no platform store or no key config resolves. Model
        // choice is the session's requested model, then the governor model, then the generator
        // model.
        val perSessionProvider = SoltemexRegistry.platformStore?.let { store ->
            LlmKeyResolver.resolve(info?.projectId, userId?.toLongOrNull(), store)?.let { config ->
                val model = session.context.requestModel ?: config.governorModel ?: config.generatorModel
                LlmKeyResolver.createProvider(config, model, userId?.toLongOrNull(), sessionId)
            }
        }
        // FinishedStepCollector fills this list during the turn, and it is read afterwards to
        // build the saved step metadata and the step count in the log.
        val steps = java.util.Collections.synchronizedList(mutableListOf<StepEvent>())
        session.context.stepListener = FinishedStepCollector(steps)
        // Registering the Job lets abortSession cancel it, lets handleChatSse see it and cancel it
        // for a new message, and gives activeTurns a real start time.
        val myJob = currentCoroutineContext()[Job]
        if (myJob != null) {
            sessionJobs[sessionId] = myJob
            resumeTurnJobs.add(myJob)
            sessionTurnStarted[myJob] = System.currentTimeMillis()
        }
        // Each time the governor invokes this callback it takes at most one queued message, in
        // arrival order.
        session.context.interventionCallback = {
            pendingMessages[sessionId]?.poll()?.let { PendingIntervention(message = it.message) }
        }
        try {
            println("[JOB] resume turn start — session ${sessionId.take(8)}")
            val resp = governor.resumeAfterJob(sessionId, prompt, userId, info?.role, perSessionProvider)
            // Metadata is null when there are no steps or serialization throws. Null durationMs,
            // summary and jobId are omitted from each step object rather than written as null.
            val metadata = if (steps.isEmpty()) null else runCatching {
                Json.encodeToString(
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
            val sessMgr = SoltemexRegistry.sessionManager
            // The note is saved before the reply, so the history shows the resume note followed by
            // the governor's answer and its step metadata.
            sessMgr.saveMessages(sessionId, listOf(
                ConversationMessage(role = MessageRole.GOVERNOR, content = note),
                ConversationMessage(role = MessageRole.GOVERNOR, content = resp.message, stepEventsJson = metadata)
            ))
            // Notifications need a user id to be addressed, so anonymous resumes only log.
            if (userId != null) {
                NotificationStore.add(
                    Notification(
                        userId = userId, sessionId = sessionId,
                        kind = "JOB_CONTINUED",
                        title = note.take(120),
                        detail = resp.message.take(300)
                    )
                )
            }
            println("[JOB] resume turn done — session ${sessionId.take(8)} steps=${steps.size}")
        } catch (e: CancellationException) {
            if (userId != null) {
                // A null session language is treated as Korean.
                val isKo = session.sessionLanguage?.startsWith("ko") ?: true
                // 알림 본문도 사용자 언어로
                val cancelMsg = if (isKo) "새로 보내신 요청을 먼저 처리하느라 이어하기를 멈췄습니다. 작업 결과는 작업 목록에 있습니다." else "Stopped continuing to handle your new message first. The job result is in the job list."
                NotificationStore.add(
                    Notification(
                        userId = userId, sessionId = sessionId,
                        kind = "JOB_CONTINUED",
                        title = note.take(120),
                        detail = cancelMsg
                    )
                )
            }
            throw e
        } finally {
            // Clearing the listener and callback stops later turns from writing into this turn's
            // step list or polling through it.
            session.context.stepListener = null
            session.context.interventionCallback = null
            if (myJob != null) {
                sessionJobs.remove(sessionId, myJob)
                resumeTurnJobs.remove(myJob)
                sessionTurnStarted.remove(myJob)
            }
            // Messages still queued when the turn ends were never consumed, so they are reported
            // back. For example, two leftovers give the English title "2 message(s) you sent were
            // not applied", with each message on its own line.
            val pending = pendingMessages.remove(sessionId)?.toList() ?: emptyList()
            val isKo = session.sessionLanguage?.startsWith("ko") ?: true
            if (pending.isNotEmpty() && userId != null) {
                // 알림 본문 사용자 언어로
                val pendingTitle = if (isKo) "보내신 메시지 ${pending.size}건을 반영하지 못했습니다" else "${pending.size} message(s) you sent were not applied"
                val pendingHint = if (isKo) "\n다시 보내 주세요." else "\nPlease send again."
                val pendingBody = pending.joinToString("\n") { it.formatted() } + pendingHint
                NotificationStore.add(
                    Notification(
                        userId = userId, sessionId = sessionId,
                        kind = "JOB_FAILED",
                        title = pendingTitle,
                        detail = pendingBody
                    )
                )
            }
        }
    }
}

/**
 * 세션 turn 직렬화.
 *
 * 같은 세션에서 두 개의 턴이 동시에 돌지 않도록 Mutex로 직렬화한다.
 * 다른 세션끼리는 서로 영향 없음.
 */
suspend fun <T> withSessionTurn(sessionId: String, block: suspend () -> T): T =
    sessionMutex(sessionId).withLock {
        // Unlike runJobResumeTurn, this records no start time and no resumeTurnJobs entry, so
        // handleChatSse queues new messages behind this turn instead of cancelling it.
        val session = SoltemexRegistry.sessionManager.getSession(sessionId)
        val myJob = currentCoroutineContext()[Job]
        // 현재 턴 Job 등록 (abortSession 에서 cancel 가능).
        if (myJob != null) sessionJobs[sessionId] = myJob
        // 이 턴 중 거버너가 소비할 pending queue 콜백
        session?.let { it.context.interventionCallback = { pendingMessages[sessionId]?.poll()?.let { p -> PendingIntervention(message = p.message) } } }
        try {
            block()
        } finally {
            session?.let { it.context.interventionCallback = null }
            // The two-argument remove leaves the entry alone if another turn has already replaced
            // it.
            if (myJob != null) sessionJobs.remove(sessionId, myJob)
        }
    }

/** 턴 강제 취소 — 강제종료/우회 창구. */
fun abortSession(sessionId: String): Boolean =
    sessionJobs[sessionId]?.also {
        // The governor is asked to abort its work before the coroutine is cancelled. The result is
        // true whenever a Job was registered, even one that had already finished.
        SoltemexRegistry.conversationalGovernor.abortSessionWork(sessionId)
        it.cancel()
    } != null

/**
 * Makes one of three decisions. If a normal turn is active, the message is queued with an
 * acknowledgement, or refused when the queue is full. If a resume turn is active, it falls through
 * and that turn is cancelled. Otherwise this request becomes the session's turn and streams its
 * events.
 */
suspend fun handleChatSse(
    call: ApplicationCall,
    sessionId: String,
    principal: UserPrincipal,
    request: ChatRequest,
    images: List<LlmImage>,
    maxContinue: Int,
) {
    // An inactive leftover Job is treated as no turn at all.
    val existing = sessionJobs[sessionId]
    if (existing != null && existing.isActive) {
        // Only logs here. The actual cancellation happens at the sessionJobs cancel call below.
        if (existing in resumeTurnJobs) {
            println("[JOB] user message during resume turn — cancelling resume turn for session ${sessionId.take(8)}")
        } else {
            // Queued messages reach the running turn only through the interventionCallback set by
            // withSessionTurn or runJobResumeTurn.
            val queue = pendingMessages.getOrPut(sessionId) { java.util.concurrent.ConcurrentLinkedQueue() }
            if (queue.size >= MAX_PENDING_MESSAGES) {
                call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                    QueueFullSseWriter(request, sessionId).writeTo(this)
                }
                return
            }
            queue.add(PendingMessage(message = request.message))
            call.respondTextWriter(contentType = ContentType.Text.EventStream) {
                QueuedAckSseWriter(request, sessionId).writeTo(this)
            }
            return
        }
    }
    // Cancels a resume turn still in progress. For a Job that has already finished, cancel has no
    // effect.
    sessionJobs[sessionId]?.cancel()
    // Registers the request's own coroutine as the session's turn, so later messages see it and
    // abortSession can cancel it.
    val currentJob = currentCoroutineContext()[Job]!!
    sessionJobs[sessionId] = currentJob
    // Session watchdog work is cancelled before the new turn streams.
    SoltemexRegistry.promiseWatchdog.cancelForSession(sessionId)
    val chatStartMs = System.currentTimeMillis()
    try {
    call.respondTextWriter(contentType = ContentType.Text.EventStream) {
        ChatTurnSseWriter(sessionId, request, currentJob, principal, images, maxContinue, chatStartMs).stream(this)
    }
    } catch (e: Exception) {
        // 클라이언트가 응답 송출 중 끊긴 경우의 쓰기 예외는 삼키고 정상 종료.
        // 단, CancellationException 만큼은 반드시 재-throw 한다.
        if (e is CancellationException) throw e
        // Write failures after the client leaves are logged with only the exception class name,
        // and the handler returns normally.
        if (e is ChannelWriteException || e is IOException) {
            println("[CHAT-SSE] response closed on a disconnected client (session ${sessionId.take(8)}): ${e::class.simpleName}")
        } else {
            throw e
        }
    }
}

/**
 * Returns up to three follow-up prompts generated from recent history, or an empty list when there
 * is no provider, session or history.
 */
private suspend fun generateFollowUpSuggestions(sessionId: String): List<String> {
    val llm = SoltemexRegistry.llmProvider ?: return emptyList()
    val sessMgr = SoltemexRegistry.sessionManager ?: return emptyList()
    val session = sessMgr.getSession(sessionId) ?: return emptyList()
    // History is limited to four turns, then trimmed again to the last four messages for the
    // prompt.
    val history = session.getRecentHistory(maxTurns = 4)
    if (history.isEmpty()) return emptyList()
    val historyText = history.takeLast(4).joinToString("\n") { msg -> RecentHistoryTextFunction.formatMessage(msg) }
    val prompt = """위 대화를 보고, 사용자가 다음에 할 확률이 높은 질문/요청 3개를 생성하라.
각 줄에 하나씩, 번호 없이, 따옴표 없이 작성하라. 한국어로.

$historyText"""
    return try {
        val request = LlmRequest(
            action = LlmAction.COMPLETE,
            content = prompt,
            model = SoltemexRegistry.modelTiers.micro,
            maxTokens = 150,
            systemPrompt = "Generate 3 follow-up prompts. One per line. No numbering. No quotes. Korean."
        )
        val response = llm.call(request)
        // Lines are trimmed, and blank ones or ones starting with "-" or "*" are dropped. A
        // leading "• " is removed, and only results of 5 to 100 characters are kept, at most
        // three. For example, "• 로그 보여줘" becomes "로그 보여줘", which is six characters and kept.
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

/**
 * Returns null unless the action is EXECUTE and both the blueprint and the execution result are
 * present.
 */
fun buildExecutionSummaryShared(response: ConversationResponse): ExecutionSummaryDto? {
    if (response.action != ActionType.EXECUTE) return null
    val bp = response.blueprint ?: return null
    val execResult = response.executionResult ?: return null
    val runnerResults = execResult.runnerResult.results
    // Blueprint steps are matched to runner results by position. A step with no result at its
    // index gets success false and duration 0. Params longer than 200 characters are left out.
    val steps = bp.steps.mapIndexed { idx, step ->
        val result = runnerResults.getOrNull(idx)
        val stepOutput = execResult.getStepOutput(step.stepId)
        StepSummaryDto(
            stepId = step.stepId, stepType = step.type.name,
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
    // The total sums every runner result, not only those that matched a blueprint step.
    return ExecutionSummaryDto(
        blueprintId = bp.id, steps = steps,
        totalDurationMs = runnerResults.sumOf { it.meta.durationMs },
        successCount = execResult.successCount, failureCount = execResult.failureCount
    )
}

/**
 * Enum-valued fields (action style, layout, handler) are sent as their enum names.
 */
fun FormCard.toDto(): FormCardDto = FormCardDto(
    id = id, title = title, description = description,
    fields = fields.map { it.toDto() },
    actions = actions.map { FormActionDto(it.id, it.label, it.style.name) },
    layout = layout.name, handler = handler.name, serviceType = serviceType,
    probeEndpoint = probeEndpoint,
    probeFields = probeFields,
    guideUrl = guideUrl,
    step = step,
    totalSteps = totalSteps
)

/**
 * Each subtype fills only its own fields plus the common ones, and the rest stay at DTO defaults.
 * Because the when has no else branch, a new FormField subtype needs a branch here.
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

/**
 * Copies option fields one to one.
 */
private fun FormOption.toDto(): FormOptionDto = FormOptionDto(value = value, label = label, description = description, thumbnail = thumbnail, color = color, badge = badge, icon = icon)

/**
 * Returns null when the response carries no HLW execution. Node output is cut to 2000 characters,
 * variable values are cut to 500, and empty variables become null.
 */
fun buildHlwExecutionSummary(response: ConversationResponse): HlwExecutionSummaryDto? {
    val hlw = response.hlwExecution ?: return null
    return HlwExecutionSummaryDto(
        workflowId = hlw.workflowId, workflowName = hlw.workflowName,
        status = hlw.status.name,
        nodes = hlw.nodeRecords.map { r ->
            HlwNodeSummaryDto(
                nodeId = r.nodeId, nodeType = r.nodeType.name.lowercase(),
                status = when (r.status) {
                    // Only SUCCESS and FAILED map directly. Every other status is reported as
                    // "skip", and a missing error falls back to the selected branch.
                    HlwStatus.SUCCESS -> "ok"
                    HlwStatus.FAILED -> "fail"
                    else -> "skip"
                },
                durationMs = r.durationMs, error = r.error ?: r.selectedBranch,
                output = (r.output)?.toString()?.take(2000)
            )
        },
        totalDurationMs = hlw.totalDurationMs,
        variables = hlw.context.variables.mapValues { it.value.toString().take(500) }.ifEmpty { null }
    )
}
