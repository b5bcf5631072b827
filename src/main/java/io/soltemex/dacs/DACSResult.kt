package io.soltemex.dacs

import java.time.Instant

/**
 * Exactly one of the is* flags is true, because Consensus has three values. A null riskLevel
 * means none was set. evaluatedAt is taken when the object is built.
 *
 * [escalated] marks a result of the CRITICAL tier (TieredDACS); [affirmed] marks a CRITICAL result
 * of the risk router (DacsRiskRouter).
 */
data class DACSResult(
    val requestId: String,
    val consensus: Consensus,
    val reason: String,
    val personaOpinions: List<PersonaOpinion> = emptyList(),
    val evaluatedAt: Instant = Instant.now(),
    val riskLevel: DACSRiskLevel? = null,
    val requiresUserReason: Boolean = false,
    val escalated: Boolean = false,
    val affirmed: Boolean = false
) {
    /** True if the claim is affirmed (YES consensus) */
    val isApproved: Boolean get() = consensus == Consensus.YES

    /** True if the claim is rejected (NO consensus) */
    val isRejected: Boolean get() = consensus == Consensus.NO

    /** True if the claim requires revision (REVISION consensus) */
    val isRevisionRequired: Boolean get() = consensus == Consensus.REVISION

    /** Alias for isApproved (convenience) */
    val isAffirmed: Boolean get() = consensus == Consensus.YES

    fun isYes(): Boolean = isApproved

    fun isNo(): Boolean = isRejected
}
