package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwTrigger

/**
 * DirectPatch — HLW 네이티브 패치 타입 (sealed class).
 *
 * 각 하위 타입은 HLW 노드의 특정 위치만 정확하게 수정한다.
 */
sealed class DirectPatch {

    /** 스텝 필드 값 변경. */
    data class StepField(
        val nodeId: String,
        val fieldPath: String,
        val newValue: String
    ) : DirectPatch()

    /** 노드 설명 변경. */
    data class Description(
        val nodeId: String,
        val newDescription: String
    ) : DirectPatch()

    /** 에러 정책 변경. */
    data class OnError(
        val nodeId: String,
        val newPolicy: String
    ) : DirectPatch()

    /** 변환값 변경. */
    data class TransformValue(
        val nodeId: String,
        val newValue: String
    ) : DirectPatch()

    /** 분기 타겟 변경. condition으로 어떤 브랜치인지 식별. */
    data class BranchTarget(
        val nodeId: String,
        val condition: String,
        val newTarget: String
    ) : DirectPatch()

    /** 워크플로우 메타데이터 변경. null 필드는 미변경. */
    data class WorkflowMeta(
        val name: String? = null,
        val description: String? = null,
        val trigger: HlwTrigger? = null
    ) : DirectPatch()
}
