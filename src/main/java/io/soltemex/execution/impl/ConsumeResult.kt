package io.soltemex.execution.impl

/**
 * 메시지 소비 결과 — 메시지 본문과 메시지 ID.
 */
data class ConsumeResult(
    val message: String?,
    val messageId: String?
)
