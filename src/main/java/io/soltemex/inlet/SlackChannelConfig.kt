package io.soltemex.inlet

import kotlinx.serialization.Serializable

/**
 * Slack-specific channel configuration
 */
@Serializable
data class SlackChannelConfig(
    /** Bot token */
    val botToken: String,
    /** Optional user token */
    val userToken: String? = null,
    /** Optional app-level token */
    val appToken: String? = null,
    /** Slack channel IDs to listen on */
    val listenChannels: List<String> = emptyList(),
    /** Whether to listen to DMs */
    val listenDMs: Boolean = true,
    /** Reply in the original thread */
    val respondInThread: Boolean = true
)
