/*
 * Serializable probe result with an ok flag, plus optional display name, email, chats, teams and
 * error.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Omitted fields take their defaults: null for the strings, empty lists for chats and teams.
 */
@Serializable
data class TeamsProbeResponse(
    val ok: Boolean,
    val displayName: String? = null,
    val email: String? = null,
    val chats: List<TeamsChatInfo> = emptyList(),
    val teams: List<TeamsTeamInfo> = emptyList(),
    val error: String? = null
)
