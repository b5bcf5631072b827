/*
 * Holds one startup item id, and only runSuspend removes it, returning HostStartupReader's result
 * string.
 */
package io.soltemex.server.routes

import kotlinx.coroutines.CoroutineScope

internal class RemoveHostStartupItemTask(private val itemId: String) {
    suspend fun runSuspend(scope: CoroutineScope): String =
        HostStartupReader.removeStartupItem(itemId)
}
