/*
 * Holds one stored chat message: role, content, timestamp and optional metadata.
 */
package io.soltemex.platform.store

/**
 * 세션 + 메시지 저장/로드용 레코드
 */
data class MessageRecord2(
    val role: String,
    val content: String,
    val timestamp: Long,
    val metadata: String? = null
) {
    /**
     * Prints the full content under the name MessageRecord.
     */
    override fun toString(): String =
        "MessageRecord(role=$role, content=$content, timestamp=$timestamp, metadata=$metadata)"
}
