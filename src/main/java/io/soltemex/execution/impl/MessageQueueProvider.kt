package io.soltemex.execution.impl

/**
 * Message Queue Provider - 메시지 큐 브로커 추상화
 *
 * Pluggable backend for publishing, consuming, and request-reply messaging.
 */
interface MessageQueueProvider {
    val id: String
    /**
     * Each operation takes its own millisecond timeout, so every broker round trip is bounded
     * separately.
     */
    fun publish(topic: String, message: String, timeoutMs: Long): PublishResult
    fun consume(topic: String, timeoutMs: Long): ConsumeResult
    fun requestReply(topic: String, request: String, timeoutMs: Long): RequestReplyResult
}
