/*
 * Serializable Slack probe result, where workspace and error default to null and channels default
 * to an empty list.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class SlackProbeResponse(
    val ok: Boolean,
    val workspace: SlackWorkspaceInfo? = null,
    val channels: List<SlackChannelInfo> = emptyList(),
    val error: String? = null,
)
