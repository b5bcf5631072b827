package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

/**
 * hlw 원문 포함 상세.
 * hlw 원문은 JSON 문자열 그대로 단일 필드(rawJson)로 담는다.
 */
@Serializable
data class HlwWorkflowDetailResponse(
    val id: String,
    val name: String,
    val description: String,
    val version: String,
    val nodes: List<HlwNodeSummary>,
    val inputs: List<WorkflowInputDto> = emptyList(),
    val outputs: List<WorkflowOutputDto> = emptyList(),
    val trigger: String?,
    val createdAt: String,
    val rawJson: String,
    val visibility: String = "PRIVATE",
    val ownerId: Long? = null,
    val origin: String = "manual",
    val note: String? = null,
    val color: String? = null,
    val genesisContext: String? = null,
)
