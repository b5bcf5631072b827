package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwContext
import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus

/**
 * HLW Execution Result
 */
data class HlwExecutionResult(
    val workflowId: String,
    val status: HlwExecutionStatus,
    val context: HlwContext,
    val nodeRecords: List<HlwNodeExecutionRecord>,
    val totalDurationMs: Long,
    val error: String? = null,
    val workflowName: String? = null,
    val executionLayers: List<List<Int>>? = null
) {
    /**
     * Total prompt tokens across all node records
     */
    val totalPromptTokens: Int
        get() = nodeRecords.sumOf { it.llmPromptTokens ?: 0 }

    /**
     * Total completion tokens across all node records
     */
    val totalCompletionTokens: Int
        get() = nodeRecords.sumOf { it.llmCompletionTokens ?: 0 }

    /**
     * Primary model used (from the last node record that reported a model)
     */
    val primaryModel: String?
        get() = nodeRecords.mapNotNull { it.llmModel }.lastOrNull()

    /**
     * DECIDE branch distribution: nodeId → { branchName → count }
     * Only includes SUCCESS DECIDE records with a selectedBranch.
     */
    val decideBranchDistribution: Map<String, Map<String, Int>>
        get() = nodeRecords
            .filter { it.nodeType == HlwNodeType.DECIDE && it.selectedBranch != null && it.status == HlwStatus.SUCCESS }
            .groupBy { it.nodeId }
            .mapValues { (_, recs) ->
                recs.groupingBy { it.selectedBranch!! }.eachCount()
            }
}

/** Run status of a workflow execution (the same four outcomes under the v1 name). */
typealias HlwExecutionStatus = ExecutionStatus

/** One node's execution record (the same record under the v1 name). */
typealias HlwNodeExecutionRecord = HlwNodeExecutionRecord2

/** The v2 name of [HlwExecutionResult]. */
typealias ExecutionResult2 = HlwExecutionResult
