package io.soltemex.dacs

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * # VerifierPanelDACS — 검증 패널 기반 합의 엔진
 *
 * 각 검증자(Verifier)가 요청의 spec과 context를 독립적으로 검증하고,
 * 그 결과를 합의 전략(ConsensusStrategy)이 하나의 합의로 종합.
 *
 * ═══════════════════════════════════════════════════════════════
 * DESIGN PATTERN / 설계 패턴 — Strategy + Fork-Join
 * ═══════════════════════════════════════════════════════════════
 *
 * - **Strategy**: DacsDecider 인터페이스 준수, 안에서 Fork-Join 수행
 * - **Fork-Join**: 검증자 N명 동시 실행 → 결과 수집 → 단일 합의로 종합
 *
 * ═══════════════════════════════════════════════════════════════
 * KEY DECISIONS / 핵심 결정사항
 * ═══════════════════════════════════════════════════════════════
 *
 * D3: 기본 검증자 3인 제공
 *     → FactCheck + Numeric + Date
 *     → 사용자가 List<ClaimVerifier> 변경하여 전문화 가능
 *
 * ═══════════════════════════════════════════════════════════════
 * CONNECTION / 연결
 * ═══════════════════════════════════════════════════════════════
 *
 * - 의존: ClaimVerifier(verify), ConsensusStrategy(evaluate)
 */
class VerifierPanelDACS(
    private val validators: List<ClaimVerifier> = defaultVerifiers(),
    private val deriver: ConsensusStrategy = DefaultConsensusDeriver()
) : DacsDecider {

    companion object {
        /**
         * Built once when the companion loads; defaultPanel returns this same instance on every
         * call.
         */
        private val DEFAULT = VerifierPanelDACS()

        /**
         * 기본 패널 반환.
         * 3인(FactCheck + Numeric + Date) 패널 사용.
         */
        fun defaultPanel(): VerifierPanelDACS = DEFAULT

        /**
         * 기본 검증자 목록.
         */
        fun defaultVerifiers(): List<ClaimVerifier> = listOf(
            FactCheckVerifier(),
            NumericVerifier(),
            DateVerifier()
        )
    }

    override suspend fun decide(request: DacsRequest): DacsResult {
        // 1. Fork: 검증자 병렬 실행 (Parallel Execution)
        val opinions = coroutineScope {
            // awaitAll keeps validator list order, so opinions line up with validators. If any
            // verify throws, coroutineScope cancels the others and rethrows. An empty list gives
            // the deriver no opinions.
            validators.map { validator ->
                async {
                    validator.verify(request.spec, request.context)
                }
            }.awaitAll()
        }

        // 2. Join: 도출 전략 실행 (Coordination)
        val (consensus, reason) = deriver.evaluate(opinions)

        // The raw opinions travel with the consensus so callers can see each verifier's view.
        return DacsResult(
            requestId = request.requestId,
            consensus = consensus,
            reason = reason,
            personaOpinions = opinions
        )
    }
}
