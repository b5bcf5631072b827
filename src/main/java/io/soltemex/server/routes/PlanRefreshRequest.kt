package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** Body for [io.soltemex.server.routes.planRoutes]. All fields optional. */
@Serializable
data class PlanRefreshRequest(
    /** Cloud token used for the refresh; null when none is given. */
    val cloudToken: String? = null,
)
