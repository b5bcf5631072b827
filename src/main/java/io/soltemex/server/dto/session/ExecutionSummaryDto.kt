package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/** What an executed blueprint did, step by step. */
@Serializable
data class ExecutionSummaryDto(
    val blueprintId: String,
    val steps: List<StepSummaryDto>,
    val totalDurationMs: Long,
    val strategy: String? = null,
    val totalSteps: Int? = null,
    val successCount: Int? = null,
    val failureCount: Int? = null,
)

/** One executed blueprint step. */
@Serializable
data class StepSummaryDto(
    val stepId: String,
    val stepType: String,
    val params: Map<String, String> = emptyMap(),
    val success: Boolean,
    val durationMs: Long,
    val stdout: String? = null,
    val stderr: String? = null,
    val exitCode: Int? = null,
    val error: String? = null,
    val artifacts: Map<String, String> = emptyMap(),
)
