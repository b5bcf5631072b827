package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 워크플로우 노드 요약 (상세 응답의 nodes). */
@Serializable
data class HlwNodeSummary(
    val id: String,
    val type: String,
    val description: String
)

/** 워크플로우 입력 DTO (WorkflowOutputDto의 짝). */
@Serializable
data class WorkflowInputDto(
    val name: String,
    val type: String = "string",
    val description: String = "",
    val required: Boolean = true,
    val defaultValue: String? = null
)

/** 실행 결과의 노드 기록. */
@Serializable
data class HlwNodeRecordDto(
    val nodeId: String,
    val nodeType: String,
    val status: String,
    val durationMs: Long,
    val error: String? = null,
    val selectedBranch: String? = null,
    val iterationCount: Int? = null,
    val gate: JsonElement? = null
)

/** One turn of the assistant conversation (role: "user" or "assistant"). */
@Serializable
data class ChatMessage(
    val role: String,
    val content: String
)
