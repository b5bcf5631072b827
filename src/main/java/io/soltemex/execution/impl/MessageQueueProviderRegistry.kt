package io.soltemex.execution.impl

/**
 * Message Queue Provider Registry - 메시지 큐 브로커 저장소
 */
interface MessageQueueProviderRegistry {
    /**
     * brokerId may be null, and callers must handle a null result when no provider is found.
     */
    fun getProvider(brokerId: String?): MessageQueueProvider?
    fun registerProvider(provider: MessageQueueProvider)
}
