package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

/**
 * 페르소나 정보
 */
@Serializable
data class PersonaInfo(
    val id: String,
    val name: String,
    val role: String,
    val provider: String? = null,
)
