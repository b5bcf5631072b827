package io.soltemex.dacs

/**
 * DacsRiskRouter — RiskLevel에 따라 DACS 평가기를 선택하는 라우터.
 *
 * 라우팅 정책:
 * - INFO: DACS 미호출. 즉시 YES.
 * - CAUTION: primaryEvaluator.
 * - WARNING: warningEvaluator (없으면 primaryEvaluator).
 * - CRITICAL: criticalEvaluator (없으면 warningEvaluator, 그다음 primaryEvaluator), 결과에 affirmed = true.
 *
 * @param primaryEvaluator CAUTION/WARNING 용 패널 평가기 (기본: VerifierPanelDACS)
 * @param warningEvaluator WARNING 전용 평가기 (null이면 primaryEvaluator 사용)
 * @param criticalEvaluator CRITICAL 전용 평가기 (null이면 warningEvaluator 또는 primaryEvaluator 사용)
 */
class DacsRiskRouter(
    private val primaryEvaluator: DacsDecider = VerifierPanelDACS(),
    private val warningEvaluator: DacsDecider? = null,
    private val criticalEvaluator: DacsDecider? = null
) : DacsDecider {

    companion object {
        fun create(): DacsRiskRouter = DacsRiskRouter()
    }

    override suspend fun decide(request: DacsRequest): DacsResult {
        return when (request.riskLevel) {
            // INFO never calls an evaluator, so it always gets YES, whatever the evaluators would
            // say.
            RiskLevel2.INFO -> {
                // 읽기 전용 — DACS 불필요, 즉시 YES
                DacsResult(
                    requestId = request.requestId,
                    consensus = Consensus2.YES,
                    reason = "INFO-level: read-only operation — no DACS evaluation needed",
                    riskLevel = request.riskLevel
                )
            }

            RiskLevel2.CAUTION -> {
                // riskLevel is overwritten with the request's level, so callers see the level that
                // chose the route.
                primaryEvaluator.decide(request)
                    .copy(riskLevel = request.riskLevel)
            }

            RiskLevel2.WARNING -> {
                val evaluator = warningEvaluator ?: primaryEvaluator
                evaluator.decide(request).copy(riskLevel = request.riskLevel)
            }

            RiskLevel2.CRITICAL -> {
                // Missing evaluators fall back from critical to warning to primary.
                val evaluator = criticalEvaluator ?: warningEvaluator ?: primaryEvaluator
                val result = evaluator.decide(request)
                // CRITICAL 결과는 affirmed를 true로 설정
                result.copy(
                    riskLevel = request.riskLevel,
                    affirmed = true
                )
            }
        }
    }
}
