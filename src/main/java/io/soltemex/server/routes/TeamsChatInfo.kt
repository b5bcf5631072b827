package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Teams 채팅 정보
 */
@Serializable
data class TeamsChatInfo(
    val id: String,
    val topic: String,
    val type: String
)
