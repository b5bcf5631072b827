package io.soltemex.governor

import io.soltemex.knowledge.retrieval.RetrievalHit

/**
 * Comparator that breaks ties on score.
 */
private class ThenByScoreDescending(
    private val comparator: Comparator<RetrievalHit>,
) : Comparator<RetrievalHit> {
    /**
     * Score decides only when the wrapped comparator reports a tie. Equal scores still give 0.
     */
    override fun compare(a: RetrievalHit, b: RetrievalHit): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(b.score, a.score)  // higher score first
    }
}
