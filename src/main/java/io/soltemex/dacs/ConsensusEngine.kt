package io.soltemex.dacs

/**
 * 다수의 의견(PersonaOpinion)을 하나의 합의 판정과 사유로 변환하는 인터페이스.
 */
interface ConsensusEngine {
    /**
     * Returns verdict first and reason second; callers destructure in that order.
     */
    fun derive(opinions: List<PersonaOpinion>): Pair<Consensus, String>
}
