package io.soltemex.server.dto.decision

import kotlinx.serialization.Serializable

/**
 * 페르소나별 판정 상세
 */
@Serializable
data class PersonaVote(
    val persona: String,
    val vote: String,
    val reason: String? = null
)
