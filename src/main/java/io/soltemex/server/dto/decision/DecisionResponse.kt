package io.soltemex.server.dto.decision

import kotlinx.serialization.Serializable

/**
 * A DACS decision: its status, the risk level it was judged at, the reason, and each persona's vote.
 */
@Serializable
data class DecisionResponse(
    val decisionId: String,
    val status: DecisionStatus,
    val riskLevel: String?,
    val reason: String,
    val votes: List<PersonaVote> = emptyList(),
    val escalated: Boolean = false
)
