package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * HLW Workflow 응답
 */
@Serializable
data class HlwWorkflowResponse(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val nodeCount: Int,
    val createdAt: String,
    val visibility: String = "PRIVATE",
    val ownerId: Long? = null,
    val origin: String = "manual",
    val note: String? = null,
    val color: String? = null,
    val genesisContext: String? = null
)
