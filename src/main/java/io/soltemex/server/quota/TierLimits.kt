package io.soltemex.server.quota

import io.soltemex.server.config.PlanTier2
import io.soltemex.server.config.isDesktop

/**
 * 티어 게이팅.
 *
 * 티어 판단의 단일 출처 = [PlanTier2.tierAt()].
 */
object TierLimits {

    /**
     * Denied results carry the required tier's wire name so the caller can tell which plan unlocks
     * the feature.
     */
    private fun checkTier(tier: PlanTier2, feature: String, message: String): LimitCheckResult =
        if (PlanTier2.tierAt().isAtLeast(tier)) LimitResponses.ALLOWED
        else LimitCheckResult(
            allowed = false,
            code = TIER_REQUIRED_CODE,
            message = message,
            feature = feature,
            requiredTier = tier.wire
        )

    /**
     * 프로젝트 개수. 무료는 1개. 유료(T1+)는 무제한.
     * [projectCount] = 현재 프로젝트 수.
     */
    fun checkProjectCount(projectCount: Int): LimitCheckResult =
        if (PlanTier2.tierAt().isAtLeast(PlanTier2.T1) || projectCount < MIN_FREE_PROJECTS) {
            // Paid tiers skip the count. On the free tier only a count below 1 passes, so with one
            // project the next one is refused.
            LimitResponses.ALLOWED
        } else {
            LimitCheckResult(
                allowed = false,
                code = TIER_REQUIRED_CODE,
                message = "The free plan includes 1 project. Upgrade to create more.",
                current = projectCount,
                limit = MIN_FREE_PROJECTS,
                feature = "projects",
                requiredTier = PlanTier2.T1.wire
            )
        }

    /** 서브워크플로 — 결제 전용 (T1+). */
    fun checkSubWorkflow(): LimitCheckResult =
        checkTier(PlanTier2.T1, "automation", "Sub-workflows are available from the Basic plan.")

    /** 예약 실행 — 결제 전용 (T1+). */
    fun checkScheduledRuns(): LimitCheckResult =
        checkTier(PlanTier2.T1, "automation", "Scheduled runs are available from the Basic plan.")

    /** 사용자 자체 cloud LLM 키 등록 — 결제 전용 (T1+). */
    fun checkCloudKeys(): LimitCheckResult =
        checkTier(PlanTier2.T1, "cloudKeys", "Your own cloud LLM keys are available from the Basic plan.")

    /**
     * 자체 클라우드 키 + Claude Code 브리지 = Basic 급 (T1+). 데스크톱에서만 적용.
     * OLLAMA / SOLTEMEX 는 무료. 데스크톱이 아니면 항상 허용.
     * [provider] = 프로바이더 이름 또는 null.
     */
    fun checkCloudKeyProvider(provider: String?): LimitCheckResult {
        // Off desktop every provider is allowed, even one that is not local.
        if (!isDesktop()) return LimitResponses.ALLOWED
        if (provider == null) return LimitResponses.ALLOWED
        // Upper-cased so "ollama" and "Ollama" also count as local.
        val p = provider.uppercase()
        val isLocal = p == "OLLAMA" || p == "SOLTEMEX"
        if (isLocal) return LimitResponses.ALLOWED
        return checkTier(PlanTier2.T1, "cloudKeys",
            "Your own cloud LLM keys and the Claude Code bridge are available from the Basic plan.")
    }

    /** API Probe 디버깅 — Standard 달성 필요 (T2+). */
    fun checkApiProbe(): LimitCheckResult =
        checkTier(PlanTier2.T2, "devTools", "API Probe is available from the Standard plan.")

    /** DB Explorer — Standard 달성 필요 (T2+). */
    fun checkDbExplorer(): LimitCheckResult =
        checkTier(PlanTier2.T2, "devTools", "DB Explorer is available from the Standard plan.")

    /**
     * Same code for every tier denial, so clients can handle them all in one place.
     */
    const val TIER_REQUIRED_CODE = "TIER_REQUIRED"
    const val MIN_FREE_PROJECTS = 1
}
