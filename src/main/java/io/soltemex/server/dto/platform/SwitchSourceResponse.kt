package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Source Switch 응답 DTO
 */
@Serializable
data class SwitchSourceResponse(
    val activeSource: String? = null,
    val switched: Boolean = true
)
