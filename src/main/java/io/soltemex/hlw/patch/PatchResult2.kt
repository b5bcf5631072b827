package io.soltemex.hlw.patch

import io.soltemex.hlw.model.HlwWorkflow

/**
 * 패치 적용 결과
 */
sealed class PatchResult2 {
    /**
     * 패치 성공
     */
    data class Success(
        val workflow: HlwWorkflow,
        val changeDescription: String
    ) : PatchResult2()

    /**
     * 검증 실패
     */
    data class ValidationFailed(
        val workflow: HlwWorkflow,
        val errors: List<String>,
        val changeDescription: String
    ) : PatchResult2()

    /**
     * 패치 실패
     */
    data class Failed(val reason: String) : PatchResult2()
}
