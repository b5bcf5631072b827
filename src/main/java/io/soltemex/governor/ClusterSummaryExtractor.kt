/*
 * Maps a server record to its summary, so it can serve as a joinToString transform.
 */
package io.soltemex.governor

internal object ClusterSummaryExtractor : (ServerRecord) -> CharSequence {
    fun extractSummary(server: ServerRecord): CharSequence = server.summary

    override fun invoke(p1: ServerRecord): CharSequence = extractSummary(p1)
}
