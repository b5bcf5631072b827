package io.soltemex.server

/**
 * 글로벌 플래그. 기본값 false.
 */
object GlobalFlag {
    /**
     * Volatile so a change made on one thread is seen by other threads without locking.
     */
    @Volatile
    var enabled: Boolean = false
}
