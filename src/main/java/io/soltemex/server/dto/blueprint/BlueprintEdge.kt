package io.soltemex.server.dto.blueprint

import kotlinx.serialization.Serializable

/**
 * Blueprint Edge DTO
 */
@Serializable
data class BlueprintEdge(
    /** Source node ID */
    val from: String,

    /** Target node ID */
    val to: String,

    /** Edge condition (optional) */
    val condition: String? = null
)
