package io.soltemex.server.routes

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the PC file search for the captured query and limit.
 */
internal class FileHitsFetchLambda(
    private val query: String,
    private val limit: Int,
) {
    /**
     * The scope is unused; query and limit pass through unchanged.
     */
    public suspend fun invokeWithScope(scope: CoroutineScope): List<PcFileHit> {
        return PcFileLocator.searchFiles(query, limit)
    }
}
