package io.soltemex.hlw.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * # HlwWorkflow - 워크플로우 최상위 모델
 *
 * 워크플로우 정의 전체를 담는 최상위 데이터 클래스.
 * `nodes`를 제외한 모든 항목은 생략 시 기본값이 사용된다.
 *
 * @param schema JSON Schema 참조 URL
 * @param version 워크플로우 스키마 버전
 * @param id 워크플로우 고유 ID
 * @param name 워크플로우 이름
 * @param description 워크플로우 설명
 * @param trigger 트리거 설정
 * @param inputs 입력 파라미터 목록
 * @param outputs 출력 정의 목록
 * @param nodes 워크플로우 노드 목록
 */
@Serializable
data class HlwWorkflow(
    @SerialName("\$schema")
    val schema: String? = null,

    val version: String = "1.0",

    val id: String = "unnamed",
    val name: String = "unnamed-workflow",
    val description: String = "",

    val trigger: HlwTrigger = HlwTrigger(),

    val inputs: List<WorkflowInput> = emptyList(),
    val outputs: List<WorkflowOutput> = emptyList(),

    val nodes: List<HlwNode>
)
