package io.soltemex.server.routes

import java.io.Writer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Writes an SSE keep-alive comment every 5 seconds; flags failure and stops on any write error.
class HeartbeatJob(
    private val lock: Mutex,
    private val failed: AtomicBoolean,
    private val writer: Writer,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        while (scope.isActive) {
            // The delay comes first, so the first heartbeat goes out 5 seconds after start.
            delay(5_000L)
            try {
                // 잠금으로 다른 write()와의 경합 방지
                lock.withLock {
                    // In SSE a line starting with ':' is a comment that clients ignore.
                    writer.write(": heartbeat\n\n")
                    writer.flush()
                }
            } catch (_: Exception) {
                // There is no retry; after one failed write the flag stays set and heartbeats
                // stop.
                failed.set(true)
                break
            }
        }
    }
}
