package io.soltemex.server.dto.session

import io.soltemex.governor.DraftSpec
import kotlinx.serialization.Serializable

/**
 * The governor's answer to a chat turn as the client receives it (the `response` SSE event).
 * [status] "ACKNOWLEDGE" with [deferral] marks a message queued behind a running turn.
 */
@Serializable
data class ChatResponse(
    val sessionId: String,
    val message: String,
    val action: String? = null,
    val askingFor: String? = null,
    val taskId: String? = null,
    val draftSpec: DraftSpec? = null,
    val confirmationRequired: Boolean = false,
    val progressPercent: Int? = null,
    val blueprintId: String? = null,
    val workflowId: String? = null,
    val executed: Boolean = false,
    val executionSummary: ExecutionSummaryDto? = null,
    val formCard: FormCardDto? = null,
    val hlwExecutionSummary: HlwExecutionSummaryDto? = null,
    val nextAction: String? = null,
    val connectionPrompt: ConnectionPromptDto? = null,
    val status: String? = null,
    val deferral: Boolean = false,
)
