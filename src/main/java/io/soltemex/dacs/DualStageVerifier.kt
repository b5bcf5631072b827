package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider

/**
 * DualStageVerifier (Two-Stage Verification Pipeline)
 *
 * VerifierPanelDACS (Layer 1) + PanelVerifier (Layer 2, 3-persona LLM).
 *
 * @see io.soltemex.dacs.VerifierPanelDACS Layer 1
 * @see io.soltemex.dacs.PanelVerifier Layer 2 3-persona LLM
 */
class DualStageVerifier(
    private val provider: LlmProvider,
    private val model: String? = null,
    private val aggregator: ConsensusStrategy = DefaultConsensusDeriver()
) : DacsDecider {

    /** 1단 검증기 */
    private val primaryReviewer = VerifierPanelDACS()

    /** 2단: 3인 LLM */
    private val panelReviewer = PanelVerifier(provider, model, aggregator)

    /**
     * Stage 1 runs first. If it rejects, the result is returned unchanged and no LLM calls are
     * made. Otherwise the final result is YES only when both stages approve.
     */
    override suspend fun decide(request: DacsRequest): DacsResult {
        // === 1단: VerifierPanelDACS ===
        val primaryResult = primaryReviewer.decide(request)

        // 1단 거부 → 즉시 종료 (LLM 호출 생략)
        if (primaryResult.isRejected) return primaryResult

        // === 2단: 3인 패널 (PanelVerifier) ===
        val multiResult = panelReviewer.decide(request)

        // === 합산 ===
        val finalConsensus = when {
            // 둘 다 YES → YES
            primaryResult.isApproved && multiResult.isApproved -> Consensus2.YES
            // 1단 NO → NO
            primaryResult.isRejected -> Consensus2.NO
            // 1단 REVISION, 2단 NO → REVISION
            multiResult.isRejected && primaryResult.consensus == Consensus2.REVISION -> Consensus2.REVISION
            // 2단 NO → NO
            multiResult.isRejected -> Consensus2.NO
            // 그 외 → REVISION
            else -> Consensus2.REVISION
        }

        // 전체 의견 합산 (1단 + 2단)
        val allOpinions = primaryResult.personaOpinions + multiResult.personaOpinions

        // The reason comes from whichever stage matches the final consensus. For example, if stage
        // 1 says REVISION and stage 2 says NO, the result is REVISION with the stage 1 reason.
        return DacsResult(
            requestId = request.requestId,
            consensus = finalConsensus,
            reason = if (finalConsensus == primaryResult.consensus) primaryResult.reason else multiResult.reason,
            personaOpinions = allOpinions
        )
    }
}
