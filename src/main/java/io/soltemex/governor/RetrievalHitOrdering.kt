package io.soltemex.governor

import io.soltemex.knowledge.retrieval.RetrievalHit

private class RetrievalHitOrdering(
    private val governor: ConversationalGovernor,
) : kotlin.Comparator<RetrievalHit> {
    /**
     * b is compared to a so higher ranks sort first; equal ranks return zero.
     */
    override fun compare(a: RetrievalHit, b: RetrievalHit): Int =
        rank(b.text).compareTo(rank(a.text))

    // Chunks naming concrete API endpoints rank highest, then base URL hints, then any API path.
    private fun rank(chunk: String): Int = when {
        // Only GET, POST and PUT count here; a DELETE /api/ chunk ranks 1.
        chunk.contains("GET /api/") || chunk.contains("POST /api/") || chunk.contains("PUT /api/") -> 3
        chunk.contains("Base URL") || chunk.contains(governor.baseUrlHint) -> 2
        chunk.contains("/api/") -> 1
        else -> 0
    }
}
