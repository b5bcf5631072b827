package io.soltemex.inlet

/**
 * Inlet 응답 전송 인터페이스
 */
interface InletResponseSender {
    /**
     * Suspending, so it must be called from a coroutine or another suspend function.
     */
    suspend fun sendReply(replyTo: ReplyTarget, message: String)
}
