/*
 * Serializable description of one Slack channel, with its membership and privacy flags.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class SlackChannelInfo(
    val id: String,
    val name: String,
    val isMember: Boolean,
    val isPrivate: Boolean,
)
