package io.soltemex.execution.impl

/**
 * 게시 결과 — 성공 여부와 메시지 id.
 */
data class PublishResult(val success: Boolean, val messageId: String?)
