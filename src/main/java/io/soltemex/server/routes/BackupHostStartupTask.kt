package io.soltemex.server.routes

import kotlinx.coroutines.CoroutineScope

internal class BackupHostStartupTask(private val itemId: String) {
    suspend fun runSuspend(scope: CoroutineScope): String =
        HostStartupReader.removeStartupItem(itemId)
}
