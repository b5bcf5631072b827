/*
 * Serializable payload pairing a list of execution summaries with a total count.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwExecutionListResponse(
    val executions: List<HlwExecutionSummary>,
    val total: Int
)
