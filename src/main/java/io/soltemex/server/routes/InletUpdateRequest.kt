package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Inlet 업데이트 요청
 */
@Serializable
data class InletUpdateRequest(
    val channelType: String? = null,
    val channelConfig: String? = null,
    val botProfile: String? = null,
    val isActive: Boolean? = null,
)
