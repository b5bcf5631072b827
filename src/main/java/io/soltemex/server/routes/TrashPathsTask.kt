/*
 * Construction trashes nothing; only runSuspend calls TrashTool, and it returns the string
 * TrashTool gives back.
 */
package io.soltemex.server.routes

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the paths handed unchanged to TrashTool.trashPaths when run.
 */
internal class TrashPathsTask(
    private val paths: List<String>
) {
    suspend fun runSuspend(scope: CoroutineScope): String = with(scope) {
        TrashTool.trashPaths(paths)
    }
}
