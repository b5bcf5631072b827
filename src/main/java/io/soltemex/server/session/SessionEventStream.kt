/*
 * Turns governor callbacks and server responses into SessionEvent values and queues them on one
 * unbounded coroutine channel for a single consumer to drain. Each send method wraps its arguments
 * in one event subtype and enqueues it without suspending. The promptOpen flag links updatePrompt
 * and sendOutcome, so a run of streamed tokens is closed by a done marker before the next step
 * event. After close(), further sends are not delivered because trySend's result is ignored. The
 * intervention queue is set by the caller and drained one message at a time through
 * checkPendingIntervention.
 */
package io.soltemex.server.session

import io.soltemex.governor.ActionOutcome
import io.soltemex.governor.DraftSpec
import io.soltemex.governor.EventListener
import io.soltemex.governor.PendingIntervention2
import io.soltemex.governor.PendingMessage2
import io.soltemex.governor.ProgressEvent2
import io.soltemex.governor.ResultCallback2
import io.soltemex.server.dto.session.ConnectionPromptDto
import io.soltemex.server.dto.session.ExecutionSummaryDto
import io.soltemex.server.dto.session.FormCardDto
import io.soltemex.server.dto.session.HlwExecutionSummaryDto

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject

/**
 * # SessionEventStream
 *
 * 세션 단위 이벤트 채널. ResultCallback2 + EventListener 구현.
 * 진행 상황을 SSE 스트림용 채널로 전송한다.
 */
class SessionEventStream : ResultCallback2, EventListener {

    /**
     * Unlimited capacity means trySend never fails for lack of space; it only fails once the
     * channel is closed.
     */
    val channel = Channel<SessionEvent>(Channel.UNLIMITED)

    /**
     * Stays null until a caller assigns it, and while it is null checkPendingIntervention reports
     * no intervention.
     */
    var interventionQueue: ConcurrentLinkedQueue<PendingMessage2>? = null

    /** 스트리밍 프롬프트가 열려있는지 추적 */
    @Volatile private var promptOpen = false

    /**
     * Forwards only the progress detail and the phase's name, not the whole event.
     */
    override fun onResult(event: ProgressEvent2) {
        channel.trySend(
            SessionEvent.ProgressEvent(
                message = event.detail,
                phase = event.phase.name
            )
        )
    }

    fun sendResponse(
        action: String,
        message: String,
        source: String,
        isFinal: Boolean,
        model: String? = null,
        errorMessage: String? = null,
        toolName: String? = null,
        done: Boolean? = null,
        durationMs: Int? = null,
        requestId: String? = null,
        sessionId: String? = null,
        summary: ExecutionSummaryDto? = null,
        formCard: FormCardDto? = null,
        hlwSummary: HlwExecutionSummaryDto? = null,
        prompt: String? = null,
        connectionPrompt: ConnectionPromptDto? = null,
        askingFor: String? = null,
        draftSpec: DraftSpec? = null,
        nextAction: String? = null
    ) {
        // Only final responses are logged, with newlines removed and a preview of at most 300
        // characters.
        if (isFinal) {
            println("[SSE-RESPONSE] action=${action} isFinal=${isFinal} msgLen=${message.length} " +
                "preview=${message.replace("\n", "").take(300)} " +
                "connPrompt=${connectionPrompt != null}")
            if (connectionPrompt != null) {
                println("[SSE-RESPONSE] connectionPrompt: services=${connectionPrompt.services} category=${connectionPrompt.category}")
            }
        }
        channel.trySend(
            SessionEvent.ResponseEvent(
                action = action,
                message = message,
                source = source,
                isFinal = isFinal,
                model = model,
                errorMessage = errorMessage,
                toolName = toolName,
                done = done,
                durationMs = durationMs,
                requestId = requestId,
                sessionId = sessionId,
                executionSummary = summary,
                formCard = formCard,
                hlwSummary = hlwSummary,
                prompt = prompt,
                connectionPrompt = connectionPrompt,
                askingFor = askingFor,
                draftSpec = draftSpec,
                nextAction = nextAction
            )
        )
    }

    fun sendOutcome(outcome: ActionOutcome) {
        // 스트리밍 프롬프트가 열려있으면 먼저 닫는다
        if (promptOpen) {
            // Clearing the flag first means a later updatePrompt("") or outcome emits no second
            // done marker.
            promptOpen = false
            // For example, updatePrompt("ab") followed by sendOutcome(o) yields TokenEvent("ab"),
            // TokenEvent("", done), then StepEvent(o), so the client ends the token stream before
            // the step.
            channel.trySend(SessionEvent.TokenEvent("", done = true))
        }
        channel.trySend(SessionEvent.StepEvent(outcome))
    }

    fun sendMessage(message: String) {
        // The text is delivered to the consumer as an error event, not as a response.
        channel.trySend(SessionEvent.ErrorEvent(message))
    }

    fun sendChoices(choices: List<String> = emptyList()) {
        // With no arguments this still signals completion, carrying an empty choice list.
        channel.trySend(SessionEvent.DoneEvent(choices = choices))
    }

    fun updatePrompt(prompt: String) {
        // 스트리밍 프롬프트 — token 이벤트로 전송
        // prompt="" → 스트림 종료 마커
        if (prompt == "") {
            // A repeated empty prompt does nothing, because the flag is already false.
            if (promptOpen) {
                promptOpen = false
                channel.trySend(SessionEvent.TokenEvent("", done = true))
            }
            return
        }
        if (prompt.isEmpty()) return
        // Any non-empty chunk marks the stream open, so the next outcome or empty prompt closes
        // it.
        promptOpen = true
        channel.trySend(SessionEvent.TokenEvent(prompt))
    }

    fun sendSuggestions(suggestions: List<String>) {
        channel.trySend(SessionEvent.SuggestionsEvent(suggestions))
    }

    fun sendNotice(type: String, text: String) {
        // 시스템 공지를 outputStream 이벤트로 전송
        channel.trySend(SessionEvent.OutputStreamEvent(type, text))
    }

    fun sendEvent(type: Int, name: String, data: String, payload: JsonObject) {
        channel.trySend(SessionEvent.ContextEvent(type, name, data, payload))
    }

    fun close() {
        channel.close()
    }

    override fun checkPendingIntervention(): PendingIntervention2? {
        // Each call consumes at most one queued message, oldest first, and returns null when the
        // queue is empty or unset.
        val msg = interventionQueue?.poll() ?: return null
        return PendingIntervention2(msg.message)
    }
}
