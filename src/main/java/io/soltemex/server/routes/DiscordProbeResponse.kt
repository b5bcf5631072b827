/*
 * Serializable probe result: a success flag, plus optional bot, guilds, channels or error text.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Defaults let missing fields decode as null or empty lists.
 */
@Serializable
data class DiscordProbeResponse(
    val ok: Boolean,
    val bot: DiscordBotInfo? = null,
    val guilds: List<DiscordGuildInfo> = emptyList(),
    val channels: List<DiscordChannelInfo> = emptyList(),
    val error: String? = null
)
