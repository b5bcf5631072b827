package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Summary of a single HLW node.
 */
@Serializable
data class HlwNodeSummaryDto(
    val nodeId: String,
    val type: String,
    val status: String,
    val durationMs: Long,
    val detail: String? = null,
    val output: String? = null
)
