package io.soltemex.dacs

/**
 * TieredDACS — risk-tier routed DACS orchestrator.
 *
 * ## Architecture
 *
 * ```
 * Request (with RiskLevel)
 *     │
 *     ▼
 * TieredDACS
 *     ├── INFO       → instant APPROVE
 *     ├── CAUTION    → SimpleDACS
 *     ├── WARNING    → singlePersonaDACS
 *     └── CRITICAL   → fullDACS (result marked as escalated)
 * ```
 *
 * ## Opt-in wiring
 *
 * Higher-tier DACS implementations (singlePersonaDACS, fullDACS) are null
 * until explicitly configured. If a tier has no configured implementation,
 * it falls back to the next lower configured tier, ending at SimpleDACS.
 *
 * @property simpleDACS Base evaluator (always available)
 * @property singlePersonaDACS Single-persona evaluator (nullable — falls back to simpleDACS)
 * @property fullDACS Full evaluator (nullable — falls back to singlePersonaDACS, then simpleDACS)
 */
class TieredDACS(
    private val simpleDACS: SimpleDACS = SimpleDACS(),
    private val singlePersonaDACS: DACS? = null,
    private val fullDACS: DACS? = null
) : DACS {

    override suspend fun evaluate(request: DACSRequest): DACSResult {
        // The when must cover every DACSRiskLevel, so adding a level needs a new branch here.
        return when (request.riskLevel) {
            // INFO never reaches any evaluator and always yields YES, so nothing configured here
            // can reject it.
            DACSRiskLevel.INFO -> {
                DACSResult(
                    requestId = request.requestId,
                    consensus = Consensus.YES,
                    reason = "INFO-level: read-only operation — no DACS evaluation needed",
                    riskLevel = DACSRiskLevel.INFO
                )
            }

            DACSRiskLevel.CAUTION -> {
                // riskLevel is overwritten so the result carries the requested tier, whatever
                // level the evaluator itself reported.
                simpleDACS.evaluate(request).copy(riskLevel = DACSRiskLevel.CAUTION)
            }

            DACSRiskLevel.WARNING -> {
                (singlePersonaDACS ?: simpleDACS).evaluate(request)
                    .copy(riskLevel = DACSRiskLevel.WARNING)
            }

            // escalated is set to true even when the evaluation fell back to singlePersonaDACS or
            // simpleDACS, so it marks the tier and not which evaluator ran.
            DACSRiskLevel.CRITICAL -> {
                (fullDACS ?: singlePersonaDACS ?: simpleDACS).evaluate(request)
                    .copy(riskLevel = DACSRiskLevel.CRITICAL, escalated = true)
            }
        }
    }

    /**
     * With no higher tiers configured, WARNING and CRITICAL both run simpleDACS.
     */
    companion object {
        /**
         * Create a TieredDACS with all tiers backed by SimpleDACS.
         */
        fun rulesOnly(): TieredDACS = TieredDACS()
    }
}
