package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 리뷰 요청 본문.
 *
 * `workflow`는 검토할 워크플로우, `question`은 그 워크플로우에 대한 질문.
 */
@Serializable
data class HlwWorkflowReviewRequest(val workflow: String, val question: String)
