package io.soltemex.platform.store

/**
 * 대화 메시지 레코드
 */
data class MessageRecord(
    val role: String,
    val content: String,
    val timestamp: Long,
    val metadata: String? = null
)
