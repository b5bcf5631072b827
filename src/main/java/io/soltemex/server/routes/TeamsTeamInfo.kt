/*
 * Serializable record pairing an id with a name.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding needs both present.
 */
@Serializable
data class TeamsTeamInfo(
    val id: String,
    val name: String
)
