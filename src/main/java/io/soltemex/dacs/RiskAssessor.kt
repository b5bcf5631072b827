package io.soltemex.dacs

object RiskAssessor {

    /**
     * Classifies the risk of a [VerifiableClaim] based on its claim type and source references.
     *
     * - Type risk (base): QUOTE = INFO, TREND/COMPARISON = CAUTION, DATE = CAUTION,
     *                     STATISTIC/RANKING = WARNING
     * - If no sources and risk >= WARNING: escalate to CRITICAL
     */
    fun classify(claim: VerifiableClaim): RiskLevel2 {
        // Step 1: Auto-classify by claim type
        val typeRisk = when (claim.claimType) {
            ClaimType2.QUOTE -> RiskLevel2.INFO
            ClaimType2.TREND, ClaimType2.COMPARISON -> RiskLevel2.CAUTION
            ClaimType2.DATE -> RiskLevel2.CAUTION
            // The when is exhaustive, so adding a ClaimType2 constant will not compile until it
            // gets a case here.
            ClaimType2.STATISTIC, ClaimType2.RANKING -> RiskLevel2.WARNING
        }

        // QUOTE returns here, so a quote is never escalated, even when it has no sources.
        if (typeRisk == RiskLevel2.INFO) return RiskLevel2.INFO

        var risk = typeRisk

        // Step 2: No-ref escalation — WARNING without any sources becomes CRITICAL
        if (claim.sourceRefs.isEmpty() && risk.ordinal >= RiskLevel2.WARNING.ordinal) {
            risk = RiskLevel2.CRITICAL
        }

        return risk
    }
}
