package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwWorkflow

/**
 * runWithFix 결과 (자가수정 정보 포함)
 */
data class RunWithFixResult(
    val executionResult: HlwExecutionResult,
    val fixedWorkflow: HlwWorkflow?,
    val fixActions: List<String>,
    val fixAttempts: Int
)
