package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Response shape for the plan status of the current user.
 */
@Serializable
data class PlanStatusResponse(
    val tier: String,
    val periodEnd: String? = null,
    val isDesktop: Boolean,
    val credits: Long? = null,
    val documentsLeft: Double? = null,
    val canUse: Boolean? = null,
    val offline: Boolean = false,
    val cloudUnauthorized: Boolean = false,
    val linked: Boolean = false,
    val engineUserId: String? = null
)
