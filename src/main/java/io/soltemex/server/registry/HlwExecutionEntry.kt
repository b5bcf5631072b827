package io.soltemex.server.registry

import io.soltemex.hlw.runner.HlwExecutionResult

/**
 * One finished workflow run kept by the registry: the run result, when it completed (ISO-8601)
 * and the project it ran in.
 */
data class HlwExecutionEntry(
    val executionId: String,
    val workflowId: String,
    val result: HlwExecutionResult,
    val completedAt: String,
    val projectId: Long? = null
)

/** The v2 name of [HlwExecutionEntry]. */
typealias HlwExecutionEntry2 = HlwExecutionEntry
