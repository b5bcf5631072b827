package io.soltemex.dacs

/**
 * Claim의 리스크 수준 결정.
 * ClaimType과 소스 존재 여부에 따라 기본 리스크를 부여.
 */
object ClaimRiskClassifier {
    fun classify(claim: VerifiableClaim): DACSRiskLevel {
        // This when is exhaustive, so a new ClaimType won't compile until it gets a level here.
        val baseLevel = when (claim.claimType) {
            ClaimType.STATISTIC -> DACSRiskLevel.WARNING
            ClaimType.TREND -> DACSRiskLevel.CAUTION
            ClaimType.RANKING -> DACSRiskLevel.WARNING
            ClaimType.DATE -> DACSRiskLevel.CAUTION
            ClaimType.QUOTE -> DACSRiskLevel.INFO
            ClaimType.COMPARISON -> DACSRiskLevel.CAUTION
        }

        // INFO 레벨은 출처 없어도 INFO 유지
        if (baseLevel == DACSRiskLevel.INFO) {
            return DACSRiskLevel.INFO
        }

        // 통계/순위에 출처 없으면 CRITICAL로 상향
        return if (claim.sourceRefs.isEmpty() && baseLevel.ordinal >= DACSRiskLevel.WARNING.ordinal) {
            DACSRiskLevel.CRITICAL
        } else {
            baseLevel
        }
    }
}
