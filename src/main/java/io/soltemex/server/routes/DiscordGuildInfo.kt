/*
 * Serializable guild id and name pair, carried in DiscordProbeResponse's guilds list.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class DiscordGuildInfo(
    val id: String,
    val name: String
)
