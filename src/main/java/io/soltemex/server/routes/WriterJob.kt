package io.soltemex.server.routes

import io.soltemex.server.dto.session.ChatResponse
import io.soltemex.server.dto.session.ProgressEventDto
import io.soltemex.server.dto.session.StepDetailDto
import io.soltemex.server.dto.session.StepEventDto
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.session.SessionEvent
import io.soltemex.server.session.SessionEventStream
import java.io.BufferedWriter
import java.io.Writer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive

/**
 * Per-turn event WRITER job. Owns the client connection. Drains [stream]. Serializes each [SessionEvent]
 * to the wire format, best-effort stashes the JSON line to [writer], then writes it to the client.
 *
 * RESILIENCE: a send failure means the CLIENT disconnected, so we stop writing — but we KEEP
 * draining the channel, so the producer never blocks and the turn continues to completion.
 */
internal suspend fun writerJob(
    stream: SessionEventStream,
    disconnected: AtomicBoolean,
    writer: BufferedWriter?,
    mutex: Mutex,
    sessionId: String,
    out: Writer
) {
    try {
        // The loop ends only when the producer closes the channel, or when this coroutine is
        // cancelled.
        for (event in stream.channel) {
            // After the client disconnects we stop writing but KEEP draining (see kdoc).
            if (disconnected.get()) continue
            // Each branch yields the SSE event name and a single-line JSON payload, so it fits in
            // one data line. For example, DoneEvent gives the pair ("done", "{}").
            val (type, json) = when (event) {
                is SessionEvent.ProgressEvent -> "progress" to ChatResumeJobs.json.encodeToString(
                    ProgressEventDto.serializer(),
                    ProgressEventDto(event.message, event.phase, event.governorId, event.displayName)
                )
                is SessionEvent.StepEvent -> {
                    val s = event.step
                    // A step without detail is sent with a null detail field.
                    val detailDto = s.detail?.let { d ->
                        StepDetailDto(
                            d.url,
                            d.method,
                            d.statusCode,
                            d.responseBody,
                            d.error,
                            d.actionType,
                            d.input,
                            d.output,
                            d.thought,
                            d.exitCode,
                            d.jobId
                        )
                    }
                    "step" to ChatResumeJobs.json.encodeToString(
                        StepEventDto.serializer(),
                        StepEventDto(
                            s.stepId, s.source.name, s.title, s.status.name, s.nodeType, s.stepIndex,
                            s.totalSteps, s.estimatedSeconds, s.durationMs, s.summary, detailDto
                        )
                    )
                }
                // The governor renders the message text before it is sent as "response".
                is SessionEvent.ResponseEvent -> {
                    val governor = ServiceRegistry.instance.conversationalGovernor()
                    "response" to ChatResumeJobs.json.encodeToString(
                        ChatResponse.serializer(),
                        ChatResponse(
                            event.sessionId ?: sessionId,
                            governor.renderMessage(event.message),
                            event.action, event.askingFor, event.taskId, event.draftSpec,
                            event.confirmationRequired, event.progressPercent, event.blueprintId,
                            event.workflowId, event.executed,
                            event.executionSummary, event.formCard, event.hlwSummary,
                            event.nextAction, event.connectionPrompt
                        )
                    )
                }
                is SessionEvent.ErrorEvent -> "error" to """{"message":${JsonPrimitive(event.message)}}"""
                is SessionEvent.TokenEvent -> "token" to """{"text":${JsonPrimitive(event.text)}${if (event.done) ",\"reset\":true" else ""}}"""
                is SessionEvent.DoneEvent -> "done" to "{}"
                is SessionEvent.OutputStreamEvent -> "output-stream" to
                    """{"chunk":"${event.chunk.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "")}","stream":"${event.stream}"}"""
                is SessionEvent.ContextEvent -> {
                    "context" to ChatResumeJobs.json.encodeToString(
                        ContextEventDto.serializer(),
                        ContextEventDto(event.turnIndex, event.type, event.status, event.data)
                    )
                }
                // Follow-up suggestions.
                is SessionEvent.SuggestionsEvent -> "suggestions" to
                    """{"suggestions":[${event.suggestions.joinToString(",") { JsonPrimitive(it).toString() }}]}"""
            }
            // FIRST: best-effort stash of the data line; errors are ignored.
            writer?.let { w ->
                try {
                    // The stash keeps only the data lines and drops the event names.
                    w.write("data: $json\n")
                    // Flushing after every line means the stash holds all events so far, even if
                    // the turn stops abruptly.
                    w.flush()
                } catch (_: Exception) {
                }
            }
            // THEN: best-effort client write. A disconnect (broken pipe) flips the flag and we keep
            // DRAINING so the producer never blocks.
            try {
                // The mutex stops frames from other writers on the same out from interleaving with
                // this one.
                mutex.withLock {
                    // A blank line ends an SSE event. For example, a DoneEvent frame is "event:
                    // done\ndata: {}\n\n".
                    out.write("event: $type\ndata: $json\n\n")
                    out.flush()
                }
            } catch (e: Exception) {
                // Cancellation must propagate and must not be mistaken for a client disconnect.
                if (e is CancellationException) throw e
                // Only the first false-to-true transition logs, even if the flag is flipped
                // elsewhere.
                if (disconnected.compareAndSet(false, true)) {
                    println("[CHAT-SSE] client disconnected — turn continues and will be saved (session ${sessionId.take(8)})")
                }
            }
        }
    } finally {
        // This runs when the channel closes and also when the job is cancelled.
        try { writer?.close() } catch (_: Exception) {}  // close the stash file
    }
}
