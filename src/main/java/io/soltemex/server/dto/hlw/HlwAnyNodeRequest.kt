package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * Any Node 요청 DTO
 */
@Serializable
data class HlwAnyNodeRequest(
    val prompt: String,
    val workflowContext: String? = null
)
