/*
 * Serializable response pairing a list of workflow responses with a separate integer total.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwWorkflowListResponse(
    val workflows: List<HlwWorkflowResponse>,
    val total: Int
)
