package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider

/**
 * HybridDACS - 규칙 기반 + LLM 기반 하이브리드 검증
 *
 * 규칙 기반 DACS를 먼저 실행하고, 통과하면 LLM 기반 DACS를 실행합니다.
 *
 * 장점:
 * - 규칙 기반으로 명백한 위험을 빠르게 차단 (비용 절약)
 * - LLM 기반으로 의미적 위험을 정교하게 분석
 */
class HybridDACS(
    private val provider: LlmProvider,
    private val model: String? = null,
    private val consensusEngine: ConsensusEngine = VetoConsensusEngine()
) : DACS {

    private val ruleBasedDACS = SimpleDACS()
    private val llmDACS = LlmDACS(provider, model, consensusEngine)

    override suspend fun evaluate(request: DACSRequest): DACSResult {
        // 1. 규칙 기반 검증 (빠르고 저렴)
        val ruleResult = ruleBasedDACS.evaluate(request)
        // A rule-based rejection returns at once. The LLM personas are never called, and only the
        // rule opinions are returned.
        if (ruleResult.isNo()) {
            return ruleResult  // 규칙 기반에서 거부되면 즉시 반환
        }

        // 2. LLM 기반 검증 (규칙 기반 통과 시만)
        val llmResult = llmDACS.evaluate(request)

        // 3. 결과 병합 (더 엄격한 쪽 선택)
        val finalConsensus = when {
            // Branch order matters. If the rules asked for REVISION and the LLM said NO, the
            // result is NO. Rules YES with LLM NO gives NO, and rules YES with LLM REVISION
            // gives REVISION.
            ruleResult.isYes() && llmResult.isYes() -> Consensus.YES
            ruleResult.isNo() -> Consensus.NO
            llmResult.isNo() && ruleResult.consensus == Consensus.REVISION -> Consensus.NO
            llmResult.isNo() -> Consensus.NO
            else -> Consensus.REVISION
        }

        val allOpinions = ruleResult.personaOpinions + llmResult.personaOpinions

        // The reason comes from the rule result whenever the final consensus equals the rule
        // consensus, so when both say YES the rule reason is kept.
        return DACSResult(
            requestId = request.requestId,
            consensus = finalConsensus,
            reason = if (finalConsensus == ruleResult.consensus) ruleResult.reason else llmResult.reason,
            personaOpinions = allOpinions
        )
    }
}
