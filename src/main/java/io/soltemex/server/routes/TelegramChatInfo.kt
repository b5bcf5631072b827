/*
 * Serializable record of one Telegram chat, holding its identifier, type and title as plain
 * strings.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class TelegramChatInfo(
    val chatId: String,
    val type: String,
    val title: String
)
