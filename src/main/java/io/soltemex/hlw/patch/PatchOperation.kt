package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwTrigger

/**
 * PatchOperation DSL — 워크플로우에 대한 경량 수정 표현
 *
 * 보안: 원본 워크플로우 JSON을 포함하지 않음.
 */
sealed class PatchOperation {

    /** 특정 스텝의 필드값 변경 */
    data class SetStepField(
        val nodeId: String,
        val fieldPath: String,
        val newValue: String
    ) : PatchOperation()

    /** 스텝 설명 변경 */
    data class SetDescription(
        val nodeId: String,
        val newDescription: String
    ) : PatchOperation()

    /** 스텝 에러 정책 변경 */
    data class SetErrorPolicy(
        val nodeId: String,
        val newPolicy: String
    ) : PatchOperation()

    /** 값 변환 */
    data class TransformValue(
        val nodeId: String,
        val newValue: String
    ) : PatchOperation()

    /** 분기 대상 변경 */
    data class SetBranchTarget(
        val nodeId: String,
        val condition: String,
        val newTarget: String
    ) : PatchOperation()

    /** 워크플로우 메타데이터 변경 */
    data class SetWorkflowMeta(
        val name: String? = null,
        val description: String? = null,
        val trigger: HlwTrigger? = null
    ) : PatchOperation()
}
