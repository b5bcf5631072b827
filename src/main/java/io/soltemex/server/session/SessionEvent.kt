package io.soltemex.server.session

import io.soltemex.governor.ActionOutcome
import io.soltemex.governor.DraftSpec
import io.soltemex.server.dto.session.ConnectionPromptDto
import io.soltemex.server.dto.session.ExecutionSummaryDto
import io.soltemex.server.dto.session.FormCardDto
import io.soltemex.server.dto.session.HlwExecutionSummaryDto
import kotlinx.serialization.json.JsonObject

/**
 * One event of a chat turn on its way to the client: [SessionEventStream] puts them in its
 * channel, the writer job turns each into an SSE event of the same kind.
 */
sealed class SessionEvent {
    /** A progress note of the turn (`progress`). */
    data class ProgressEvent(
        val message: String?,
        val phase: String,
        val governorId: String? = null,
        val displayName: String? = null,
    ) : SessionEvent()

    /** A step started or finished (`step`). */
    data class StepEvent(val step: ActionOutcome) : SessionEvent()

    /** The governor's answer (`response`). */
    data class ResponseEvent(
        val action: String,
        val message: String,
        val source: String,
        val isFinal: Boolean,
        val model: String? = null,
        val errorMessage: String? = null,
        val toolName: String? = null,
        val done: Boolean? = null,
        val durationMs: Int? = null,
        val requestId: String? = null,
        val sessionId: String? = null,
        val executionSummary: ExecutionSummaryDto? = null,
        val formCard: FormCardDto? = null,
        val hlwSummary: HlwExecutionSummaryDto? = null,
        val prompt: String? = null,
        val connectionPrompt: ConnectionPromptDto? = null,
        val askingFor: String? = null,
        val taskId: String? = null,
        val draftSpec: DraftSpec? = null,
        val confirmationRequired: Boolean = false,
        val progressPercent: Int? = null,
        val blueprintId: String? = null,
        val workflowId: String? = null,
        val executed: Boolean = false,
        val nextAction: String? = null,
    ) : SessionEvent()

    /** A message shown as an error (`error`). */
    data class ErrorEvent(val message: String) : SessionEvent()

    /** A streamed piece of the answer; [done] closes the streamed text (`token`). */
    data class TokenEvent(val text: String, val done: Boolean = false) : SessionEvent()

    /** The end of the turn (`done`). */
    data class DoneEvent(val choices: List<String> = emptyList()) : SessionEvent()

    /** Live output of a running tool or a notice (`output-stream`). */
    data class OutputStreamEvent(val stream: String, val chunk: String) : SessionEvent()

    /** A context event of the turn (`context`). */
    data class ContextEvent(val turnIndex: Int, val type: String, val status: String, val data: JsonObject) : SessionEvent()

    /** Follow-up suggestions (`suggestions`). */
    data class SuggestionsEvent(val suggestions: List<String>) : SessionEvent()
}
