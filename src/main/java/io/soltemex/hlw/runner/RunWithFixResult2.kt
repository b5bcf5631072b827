package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwWorkflow

/**
 * Extended execution result with self-fix information.
 */
data class RunWithFixResult(
    val executionResult: ExecutionResult,
    val fixedWorkflow: HlwWorkflow?,
    val fixActions: List<String>,
    val fixAttempts: Int
)
