package io.soltemex.governor

/**
 * Agent 실행 진행 상태 리스너.
 */
fun interface GovernorProgressListener {
    /**
     * Single abstract method, so callers can pass a lambda as the listener.
     */
    fun onProgress(event: ProgressEvent)
}
