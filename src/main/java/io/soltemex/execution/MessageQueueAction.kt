package io.soltemex.execution

/**
 * 메시지 큐 액션 타입
 */
enum class MessageQueueAction {
    /**
     * Declaration order sets ordinal(), so inserting constants shifts the later ones.
     */
    PUBLISH,
    CONSUME,
    REQUEST_REPLY
}
