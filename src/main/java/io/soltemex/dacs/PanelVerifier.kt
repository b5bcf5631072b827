package io.soltemex.dacs

import io.soltemex.execution.impl.LlmProvider

/**
 * PanelVerifier - LLM 3인 패널 검증
 *
 * 각 페르소나가 순서대로 요청을 평가하고, 그 의견들로 합의를 도출한다.
 *
 * 3인의 검증 페르소나:
 * - ArchitectPersona
 * - SourceValidatorPersona
 * - AdversaryPersona
 */
class PanelVerifier(
    private val provider: LlmProvider,
    private val model: String? = null,
    private val aggregator: ConsensusStrategy = DefaultConsensusDeriver(),
    private val singlePersona: Boolean = false // true면 단일 관점(AdversaryPersona) 평가
) : DacsDecider {

    /** 3인의 검증 페르소나 (singlePersona: AdversaryPersona 단독) */
    private val personas: List<ClaimVerifier> = if (singlePersona) {
        // In single mode only the adversary view runs, so the aggregator receives one opinion
        // instead of three.
        listOf(AdversaryPersona(provider = provider, model = model))
    } else {
        // The list order sets the evaluation order and the order of personaOpinions. The personas
        // run one after another, so total latency is the sum of three LLM calls.
        listOf(
            ArchitectPersona(provider = provider, model = model),
            SourceValidatorPersona(provider = provider, model = model),
            AdversaryPersona(provider = provider, model = model)
        )
    }

    /**
     * 3인 패널 검증 수행
     *
     * @param request DACS 요청
     * @return DacsResult (합의 도출)
     */
    override suspend fun decide(request: DacsRequest): DacsResult {
        // 각 페르소나 순차 평가
        val opinions = personas.map { persona ->
            persona.evaluate(request.spec, request.context)
        }

        // 합의 도출
        val (consensus, reason) = aggregator.evaluate(opinions)

        // The opinions appear in persona list order, which lets callers match each one to its
        // persona.
        return DacsResult(
            requestId = request.requestId,
            consensus = consensus,
            reason = reason,
            personaOpinions = opinions
        )
    }

    companion object {
        /**
         * 기본 팩토리 메서드
         *
         * @param provider LLM 프로바이더
         * @param model 사용할 모델
         * @param strategy 합의 유도 전략
         * @param simpleReview true면 단일 관점(AdversaryPersona만) 평가
         */
        fun create(
            provider: LlmProvider,
            model: String? = null,
            strategy: ConsensusStrategy = DefaultConsensusDeriver(),
            simpleReview: Boolean = false
        ): PanelVerifier {
            // simpleReview is passed through as singlePersona.
            return PanelVerifier(
                provider = provider,
                model = model,
                aggregator = strategy,
                singlePersona = simpleReview
            )
        }
    }
}
