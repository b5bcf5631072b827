package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwWorkflow

/**
 * PatchResult — 패치 결과
 *
 * 보안 설계:
 * - Success에는 diff 명세(before/after)를 포함하지 않음
 * - changeDescription은 사람이 읽을 수 있는 변경 요약만 포함
 * - 원본 워크플로우 JSON은 결과에 포함하지 않음
 */
sealed class PatchResult {

    /** 성공 */
    data class Success(
        val workflow: HlwWorkflow,
        val changeDescription: String
    ) : PatchResult()

    /** 검증 실패 — 오류 목록 포함 */
    data class ValidationFailed(
        val workflow: HlwWorkflow,
        val errors: List<String>,
        val changeDescription: String
    ) : PatchResult()

    /** 실패 */
    data class Failed(val reason: String) : PatchResult()
}
