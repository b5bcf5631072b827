package io.soltemex.inlet

/**
 * Inbound 채널에서 수신한 platform-specific 메시지를 Inlet 공통 형식으로 나타낸다.
 *
 * - [replyTo]: 응답 경로를 가리키는 opaque handle
 */
data class InboundEvent(
    val channelType: String,
    val senderId: String,
    val senderName: String,
    val message: String,
    val metadata: Map<String, String> = emptyMap(),
    val replyTo: ReplyTarget
)
