/*
 * Wraps another comparator. Only when it reports a tie does the hit with the higher score go
 * first.
 */
package io.soltemex.governor

import io.soltemex.knowledge.retrieval.RetrievalHit

private class ApiSpecThenByScoreDescending(
    private val comparator: Comparator<RetrievalHit>,
) : Comparator<RetrievalHit> {
    override fun compare(a: RetrievalHit, b: RetrievalHit): Int {
        val cmp = comparator.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(b.score, a.score)  // higher score first
    }
}
