package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 리뷰 응답 본문.
 *
 * - `answer`: 답변 본문
 * - `durationMs`: 처리 시간(ms)
 */
@Serializable
data class HlwWorkflowReviewResponse(val answer: String, val durationMs: Long)
