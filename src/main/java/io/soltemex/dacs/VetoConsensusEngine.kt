/*
 * Applies the veto rule to persona opinions. evaluate only forwards to derive, so both interfaces
 * always give the same answer.
 */
package io.soltemex.dacs

/**
 * VetoConsensusEngine — 거부권(veto) 합의 규칙
 *
 * - 한 페르소나라도 REJECT → NO (그 페르소나의 요약이 중단 사유)
 * - 모두 APPROVE → YES
 * - 그 외 (ABSTAIN이 섞였거나 의견이 없음) → REVISION
 *
 * 같은 규칙을 B-side의 [ConsensusStrategy]로도 제공한다.
 */
class VetoConsensusEngine : ConsensusEngine, ConsensusStrategy {

    override fun derive(opinions: List<PersonaOpinion>): Pair<Consensus, String> {
        // Only the first REJECT in list order is reported, so with two rejecting personas the
        // earlier one's summary is the reason.
        val veto = opinions.firstOrNull { it.vote == Vote.REJECT }
        if (veto != null) {
            return Consensus.NO to "Vetoed by ${veto.persona}: ${veto.summary}"
        }
        // isNotEmpty keeps an empty list out of YES, because all returns true when there are no
        // elements.
        if (opinions.isNotEmpty() && opinions.all { it.vote == Vote.APPROVE }) {
            return Consensus.YES to "All ${opinions.size} persona(s) approved"
        }
        val abstained = opinions.filter { it.vote == Vote.ABSTAIN }.joinToString(", ") { it.persona.name }
        return Consensus.REVISION to
            if (opinions.isEmpty()) "No persona opinion — review required"
            else "Not unanimous (abstained: $abstained) — revision recommended"
    }

    override fun evaluate(opinions: List<Opinion>): Pair<Consensus2, String> = derive(opinions)
}
