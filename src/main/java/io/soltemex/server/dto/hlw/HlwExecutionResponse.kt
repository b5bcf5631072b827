/*
 * Serializable record of one workflow execution's status, per-node records, total duration,
 * variables and optional error.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class HlwExecutionResponse(
    val executionId: String,
    val workflowId: String,
    val status: String,
    val nodeRecords: List<HlwNodeRecordDto>,
    val totalDurationMs: Long,
    val variables: Map<String, JsonElement> = emptyMap(),
    val error: String? = null
)
