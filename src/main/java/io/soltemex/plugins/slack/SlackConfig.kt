package io.soltemex.plugins.slack

import io.soltemex.plugin.PluginConfig

/**
 * Slack Plugin 설정
 */
class SlackConfig(config: PluginConfig) {

    /** Bot OAuth Token (xoxb-...) — 기본 토큰 */
    val botToken: String? = config.env["BOT_TOKEN"]

    /** User OAuth Token (xoxp-...) — search 등 사용자 권한 필요 API용 */
    val userToken: String? = config.env["USER_TOKEN"]

    /** 기본 채널 (선택) */
    val defaultChannel: String? = config.env["DEFAULT_CHANNEL"]

    /**
     * Returns null when the bot token is usable, otherwise an error message. A blank value counts
     * as missing, same as an absent key.
     */
    fun validate(): String? {
        if (botToken.isNullOrBlank()) return "BOT_TOKEN not configured"
        return null
    }

    /**
     * validate never checks USER_TOKEN, so a missing user token does not fail the bot checks. The
     * message names search as the action that needs it.
     */
    fun validateUserToken(): String? {
        if (userToken.isNullOrBlank()) return "USER_TOKEN not configured (required for search)"
        return null
    }
}
