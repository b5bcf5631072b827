package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/** Execution summary */
@Serializable
data class HlwExecutionSummaryDto(
    val workflowId: String,
    val workflowName: String? = null,
    val status: String,
    val records: List<HlwNodeSummaryDto>,
    val totalDurationMs: Long,
    val variables: Map<String, String>? = null
)
