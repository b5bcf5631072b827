/*
 * Request body for creating a personal inlet; the bot profile may be omitted and isActive defaults
 * to true.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class UserInletCreateRequest(
    val channelType: String,
    val channelConfig: String,
    val botProfile: String? = null,
    val isActive: Boolean? = true   // 기본 활성
)
