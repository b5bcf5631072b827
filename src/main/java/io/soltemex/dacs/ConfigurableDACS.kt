package io.soltemex.dacs

/**
 * ConfigurableDACS — 설정 가능한 DACS
 *
 * 설정된 결과를 항상 반환.
 *
 * @property nextResult 반환할 합의 결과
 * @property nextReason 반환할 사유
 */
class ConfigurableDACS(
    private var nextResult: Consensus = Consensus.YES,
    private var nextReason: String = "Configured result"
) : DACS {

    /**
     * 결과 변경
     */
    fun setNextResult(consensus: Consensus, reason: String) {
        this.nextResult = consensus
        this.nextReason = reason
    }

    /**
     * Only requestId is read from the request; the result is whatever setNextResult last stored.
     */
    override suspend fun evaluate(request: DACSRequest): DACSResult {
        return DACSResult(
            request.requestId,
            nextResult,
            nextReason
        )
    }
}
