package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

// =====================================================================
// 0. Workflow Output (execution result)
// =====================================================================

/**
 * Workflow 실행 결과 출력 정의
 *
 * 정의 시: name + type + description (의도 표현)
 */
@Serializable
data class WorkflowOutput(
    val name: String,
    val type: String = "string",
    val description: String = "",
    val sourceNode: String? = null,  // 결과를 생성한 노드 ID
)
