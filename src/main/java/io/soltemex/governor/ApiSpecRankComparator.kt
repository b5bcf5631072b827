/*
 * Orders retrieval hits by a content rank. Route lines come first, then base URL or auth text,
 * then other /api/ mentions, then everything else.
 */
package io.soltemex.governor

import io.soltemex.knowledge.retrieval.RetrievalHit

private class ApiSpecRankComparator(
    private val governor: ConversationalGovernor,
) : Comparator<RetrievalHit> {
    override fun compare(a: RetrievalHit, b: RetrievalHit): Int {
        val rankA = rank(a.content)
        val rankB = rank(b.content)
        // Arguments are swapped, so a rank 3 hit sorts before a rank 1 hit.
        return compareValues(rankB, rankA)  // higher priority first
    }

    /**
     * The first matching branch wins, so content with both a route and "Base URL" ranks 3.
     */
    private fun rank(source: String): Int = when {
        source.contains("GET /api/") ||
        source.contains("POST /api/") ||
        source.contains("PUT /api/")      -> 3  // route (highest)
        source.contains("Base URL")     ||
        source.contains(governor.CATEGORY_AUTH)    -> 2  // auth/http
        source.contains("/api/")        -> 1  // other /api/ mention
        else                            -> 0
    }
}
