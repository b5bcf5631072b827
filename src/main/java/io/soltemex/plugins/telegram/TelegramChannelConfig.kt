package io.soltemex.plugins.telegram

import kotlinx.serialization.Serializable

/**
 * Telegram inlet settings (InletConfig.channelConfigJson). An empty [allowedUserIds] admits every
 * sender.
 */
@Serializable
data class TelegramChannelConfig(
    val botToken: String,
    val allowedUserIds: Set<Long> = emptySet()
)
