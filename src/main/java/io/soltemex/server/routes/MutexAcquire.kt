package io.soltemex.server.routes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Suspends until the mutex is held, then reports true.
class MutexAcquire(private val mutex: Mutex) {
    suspend fun runSuspend(scope: CoroutineScope): Boolean {
        // Never returns false; the caller owns the lock and must unlock it.
        mutex.lock()
        return true
    }
}
