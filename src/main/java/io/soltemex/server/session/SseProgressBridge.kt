/*
 * Turns governor pipeline callbacks and handler calls into SseEvent values pushed onto one
 * unlimited Channel that an SSE consumer drains, and hands queued user interventions back to the
 * pipeline. Every send uses trySend or trySendBlocking and ignores the result, so no caller is
 * suspended and anything sent after close is dropped. The tokensSent flag links sendToken,
 * sendStep and the reset marker: an open token stream gets a done Token before a step or on reset,
 * so the consumer sees where streamed text ends. Interventions can only be returned once
 * pendingQueue is assigned; while it is null, none are.
 */
package io.soltemex.server.session

import io.soltemex.governor.GovernorProgressListener
import io.soltemex.governor.InterventionCallback
import io.soltemex.governor.PendingIntervention
import io.soltemex.governor.PendingMessage
import io.soltemex.governor.ProgressEvent
import io.soltemex.governor.StepEvent
import io.soltemex.server.dto.session.ConnectionPromptDto
import io.soltemex.server.dto.session.ExecutionSummaryDto
import io.soltemex.server.dto.session.FormCardDto
import io.soltemex.server.dto.session.HlwExecutionSummaryDto
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.serialization.json.JsonObject

/**
 * SSE Progress Bridge
 *
 * 진행 이벤트와 응답을 Kotlin Channel 기반 스트리밍으로 전달합니다.
 *
 * 역할:
 * - InterventionCallback: 사용자 개입 메시지를 큐에서 꺼냄
 * - GovernorProgressListener: Pipeline 진행 이벤트를 채널로 전송
 * - Response 전송: 응답을 채널로 전송
 */
class SseProgressBridge : GovernorProgressListener, InterventionCallback {

    /** SSE 이벤트 전송 채널 */
    val channel = Channel<SseEvent>(Channel.UNLIMITED)

    /** 사용자 개입 메시지 큐 */
    var pendingQueue: ConcurrentLinkedQueue<PendingMessage>? = null

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // InterventionCallback
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    override fun checkPendingIntervention(): PendingIntervention? {
        // Each call removes one message, so several queued messages reach the pipeline over
        // successive checks; a null queue and an empty queue both yield null.
        val msg = pendingQueue?.poll() ?: return null
        return PendingIntervention(msg.message)
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // GovernorProgressListener
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    override fun onProgress(event: ProgressEvent) {
        // trySend never suspends the pipeline; the buffer is unlimited, so only a closed channel
        // drops the event.
        channel.trySend(
            SseEvent.Progress(
                phase = event.phase.name,
                detail = event.detail,
                stepIndex = event.stepIndex,
                totalSteps = event.totalSteps
            )
        )
    }

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    // Response Channel 전송
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    fun sendResponse(
        action: String,
        message: String,
        sessionId: String,
        isFinal: Boolean,
        askingFor: String? = null,
        confirmationSummary: String? = null,
        blueprintId: String? = null,
        executionSuccess: Boolean? = null,
        executionStepCount: Int? = null,
        error: String? = null,
        nextAction: String? = null,
        executionSummary: ExecutionSummaryDto? = null,
        formCard: FormCardDto? = null,
        hlwExecution: HlwExecutionSummaryDto? = null,
        taskId: String? = null,
        connectionPrompt: ConnectionPromptDto? = null
    ) {
        // Only final responses are logged. The preview escapes newlines and keeps the first 300
        // characters, so a 1,000-character reply logs 300.
        if (isFinal) {
            println("[SSE-RESPONSE] action=$action isFinal=$isFinal msgLen=${message.length} preview=${message.replace("\n","\\n").take(300)} connPrompt=${connectionPrompt != null}")
            connectionPrompt?.let {
                println("[SSE-RESPONSE] connectionPrompt: services=${it.services} category=${it.category}")
            }
        }
        // On this unlimited channel, trySendBlocking succeeds at once while the channel is open,
        // just as trySend does. Its failure result after close is not checked.
        channel.trySendBlocking(
            SseEvent.Response(
                action = action,
                message = message,
                sessionId = sessionId,
                isFinal = isFinal,
                askingFor = askingFor,
                confirmationSummary = confirmationSummary,
                blueprintId = blueprintId,
                executionSuccess = executionSuccess,
                executionStepCount = executionStepCount,
                error = error,
                nextAction = nextAction,
                executionSummary = executionSummary,
                formCard = formCard,
                hlwExecution = hlwExecution,
                taskId = taskId,
                connectionPrompt = connectionPrompt
            )
        )
    }

    fun sendStep(event: StepEvent) {
        // An open token stream is closed first. For example, sendToken("a") then sendStep(e) emits
        // Token("", done=true) before Step(e), and a second step emits no extra done token.
        if (tokensSent) {
            tokensSent = false
            channel.trySend(SseEvent.Token("", done = true))
        }
        channel.trySend(SseEvent.Step(event))
    }

    fun sendError(message: String) {
        channel.trySend(SseEvent.Error(message = message))
    }

    fun sendDone(suggestions: List<String> = emptyList()) {
        channel.trySendBlocking(SseEvent.Done(suggestions = suggestions))
    }

    /**
     * Volatile so that a write made from one sending thread is visible to a later read on another.
     */
    @Volatile
    private var tokensSent = false

    /**
     * 토큰 이벤트 전송
     * - 일반 토큰: SseEvent.Token(delta)
     * - "\u0000RESET": done=true 이벤트로 변환하여 스트리밍 종료 신호
     */
    fun sendToken(text: String) {
        // The reset marker never becomes a delta. It only ends an open stream, and does nothing
        // when no token has been sent since the last end.
        if (text == "\u0000RESET") {
            if (tokensSent) {
                tokensSent = false
                channel.trySend(SseEvent.Token("", done = true))
            }
            return
        }
        // Empty text is skipped before the flag is set, so it cannot open a stream that would
        // later need a done token.
        if (text.isEmpty()) return
        tokensSent = true
        channel.trySend(SseEvent.Token(delta = text))
    }

    fun sendSuggestions(suggestions: List<String>) {
        channel.trySend(SseEvent.Suggestions(suggestions = suggestions))
    }

    /**
     * 실시간 출력 스트리밍
     *
     * @param chunk 출력 데이터
     * @param stream 출력 스트림 종류
     */
    fun sendOutputStream(chunk: String, stream: String) {
        channel.trySend(SseEvent.OutputStream(chunk = chunk, stream = stream))
    }

    fun sendContext(turnIndex: Int, type: String, status: String, data: JsonObject) {
        channel.trySend(SseEvent.Context(turnIndex = turnIndex, type = type, status = status, data = data))
    }

    /** 스트림 종료 */
    fun close() {
        // Later sends fail silently, but the consumer can still drain events that were buffered
        // before the close.
        channel.close()
    }
}
