/*
 * Runs one request past a list of personas in turn, hands their opinions to a consensus engine,
 * and returns the verdict, the halt reason and every opinion together. The list is built once at
 * construction: just the adversary when adversaryOnly is set, otherwise architect, reviewer and
 * adversary, all sharing one provider and model.
 */
package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider

/**
 * LLM 기반 DACS 오케스트레이터
 *
 * 3개 페르소나(Architect, Reviewer, Adversary)가 독립 평가 후 합의를 도출합니다.
 *
 * @param adversaryOnly true면 Adversary 1명만 평가
 */
class LlmDACS(
    private val provider: LlmProvider,
    private val model: String? = null,
    private val consensusEngine: ConsensusEngine = VetoConsensusEngine(),
    private val adversaryOnly: Boolean = false
) : DACS {

    private val personas: List<Persona> = if (adversaryOnly) {
        listOf(LlmAdversary(provider, model))
    } else {
        listOf(
            LlmArchitect(provider, model),
            LlmReviewer(provider, model),
            LlmAdversary(provider, model)
        )
    }

    /**
     * Personas are awaited one at a time in list order, so opinions keep that order and a failure
     * in any persona ends the call before consensus.
     */
    override suspend fun evaluate(request: DACSRequest): DACSResult {
        // 1. 각 페르소나 순차 독립 평가
        val opinions = personas.map { persona ->
            persona.evaluate(
                spec = request.spec,
                context = request.context
            )
        }

        // 2. 합의 도출
        val (consensus, haltReason) = consensusEngine.derive(opinions)

        // 3. 결과 조립
        return DACSResult(
            requestId = request.requestId,
            consensus = consensus,
            reason = haltReason,
            personaOpinions = opinions
        )
    }

    companion object {
        fun create(
            provider: LlmProvider,
            model: String? = null,
            consensusEngine: ConsensusEngine = VetoConsensusEngine(),
            adversaryOnly: Boolean = false
        ): LlmDACS = LlmDACS(provider, model, consensusEngine, adversaryOnly)
    }
}
