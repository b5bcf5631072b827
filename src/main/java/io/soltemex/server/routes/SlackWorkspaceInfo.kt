package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** Slack 워크스페이스 정보 */
@Serializable
data class SlackWorkspaceInfo(
    val team: String? = null,
    val teamId: String? = null,
    val url: String? = null,
    val botUserId: String? = null
)
