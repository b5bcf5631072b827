package io.soltemex.dacs

import java.time.Instant

/**
 * Exactly one of the is* flags is true, because Consensus2 has three values. A null riskLevel
 * means none was set. evaluatedAt is taken when the object is built.
 */
data class DACSResult(
    val requestId: String,
    val consensus: Consensus2,
    val reason: String,
    val personaOpinions: List<Opinion> = emptyList(),
    val evaluatedAt: Instant = Instant.now(),
    val riskLevel: RiskLevel2? = null,
    val requiresUserReason: Boolean = false
) {
    /** True if the claim is affirmed (YES consensus) */
    val isApproved: Boolean get() = consensus == Consensus2.YES

    /** True if the claim is rejected (NO consensus) */
    val isRejected: Boolean get() = consensus == Consensus2.NO

    /** True if the claim requires revision (REVISION consensus) */
    val isRevisionRequired: Boolean get() = consensus == Consensus2.REVISION

    /** Alias for isApproved (convenience) */
    val isAffirmed: Boolean get() = consensus == Consensus2.YES
}
