/*
 * Serializable result carrying an ok flag; bot, recent chats and error default to null or empty
 * when not supplied.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class TelegramProbeResponse(
    val ok: Boolean,
    val bot: TelegramBotInfo? = null,
    val recentChats: List<TelegramChatInfo> = emptyList(),
    val error: String? = null
)
