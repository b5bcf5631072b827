package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * 워크플로우 출력 DTO
 */
@Serializable
data class WorkflowOutputDto(
    /** 출력 이름 */
    val name: String,

    /** 출력 타입 */
    val type: String = "string",

    /** 설명 */
    val description: String = "",

    /** 수집 대상 노드 */
    val sourceNode: String? = null
)
