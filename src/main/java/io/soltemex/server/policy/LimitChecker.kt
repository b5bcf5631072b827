package io.soltemex.server.policy

import io.soltemex.server.config.PlanTier
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError

/**
 * Shared allowed verdict. Its other fields keep their defaults, so read code, message or counts
 * only when allowed is false.
 */
private val ALLOWED = LimitCheckResult(allowed = true)

/**
 * Plan-tier limit checks, based on [PlanTier.current].
 */
object LimitChecker {

    /** Free plan — single project. */
    const val FREE_MAX_PROJECTS = 1
    const val CODE = "TIER_REQUIRED"

    // Denials from this helper leave current and limit at 0; only checkProjectCreate fills them
    // in.
    private fun require(tier: PlanTier, feature: String, message: String): LimitCheckResult =
        if (PlanTier.current().atLeast(tier)) ALLOWED
        else LimitCheckResult(false, CODE, message, requiredTier = tier.wire, feature = feature)

    /**
     * project.count — denies creating another project on the free plan once
     * [userCreatedCount] reaches [FREE_MAX_PROJECTS].
     */
    fun checkProjectCreate(userCreatedCount: Int): LimitCheckResult {
        // T1 and above skip the count. With FREE_MAX_PROJECTS = 1, a free user with 0 projects may
        // create one; at 1 or more the next create is denied.
        if (!PlanTier.current().atLeast(PlanTier.T1) && userCreatedCount >= FREE_MAX_PROJECTS) {
            return LimitCheckResult(
                allowed = false,
                code = CODE,
                message = "The free plan includes $FREE_MAX_PROJECTS project. Upgrade to create more.",
                current = userCreatedCount,
                limit = FREE_MAX_PROJECTS,
                feature = "projects",
                requiredTier = PlanTier.T1.wire,
            )
        }
        return ALLOWED
    }

    /** Sub-workflow gate (T1). */
    fun checkSubWorkflow(): LimitCheckResult =
        require(PlanTier.T1, "automation", "Sub-workflows are available from the Basic plan.")

    /** Scheduled run gate (T1). */
    fun checkSchedule(): LimitCheckResult =
        require(PlanTier.T1, "automation", "Scheduled runs are available from the Basic plan.")

    /** Project LLM key gate (T1). */
    fun checkProjectLlmKey(): LimitCheckResult =
        require(PlanTier.T1, "cloudKeys", "Your own cloud LLM keys are available from the Basic plan.")

    /**
     * Per-request provider gate.
     *
     * Only applies on the desktop edition. A null provider or a local/bridge provider
     * (OLLAMA, SOLTEMEX) is always allowed; any other provider requires T1.
     */
    fun checkLlmProvider(provider: String?): LimitCheckResult {
        // Editions other than desktop are never gated by provider here.
        if (!isDesktop()) return ALLOWED
        // Matching is case-insensitive, so "ollama" counts as local. A null provider returns
        // ALLOWED straight from inside the when.
        val isLocal = when (provider?.uppercase()) {
            null -> return ALLOWED
            "OLLAMA", "SOLTEMEX" -> true
            else -> false
        }
        if (isLocal) return ALLOWED
        return require(
            PlanTier.T1, "cloudKeys",
            "Your own cloud LLM keys and the Claude Code bridge are available from the Basic plan.",
        )
    }

    /** API Probe gate (T2). */
    fun checkProbe(): LimitCheckResult =
        require(PlanTier.T2, "devTools", "API Probe is available from the Standard plan.")

    /** DB Explorer gate (T2). */
    fun checkDbExplorer(): LimitCheckResult =
        require(PlanTier.T2, "devTools", "DB Explorer is available from the Standard plan.")
}

/**
 * code and message come straight from the verdict; details carries feature and requiredTier as a
 * JSON object string.
 */
fun LimitCheckResult.toApiError(): ApiError = ApiError(
    code = code,
    message = message,
    details = """{"feature":"$feature","requiredTier":"$requiredTier"}""",
)
