package io.soltemex.server.registry

import io.soltemex.mcp.RegistrySync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private data class PeriodicRefresh(val registry: RegistrySync) {
    suspend fun runPeriodicRefresh(scope: CoroutineScope) {
        // Sync, then sleep for an hour before the next attempt
        while (scope.isActive) {
            registry.syncIfDue()
            // The loop exits only when the passed scope is inactive, checked after each wait.
            delay(3_600_000L)
        }
    }
}
