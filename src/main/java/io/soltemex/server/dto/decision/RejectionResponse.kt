package io.soltemex.server.dto.decision

import kotlinx.serialization.Serializable

/**
 * Decision 거부 응답
 */
@Serializable
data class RejectionResponse(
    val decisionId: String,
    val rejected: Boolean,
    val message: String? = null
)
