package io.soltemex.runner

import io.soltemex.execution.ExecutionStep

/**
 * ExecutionNode - 표현적 스텝 그룹화 단위
 *
 * Single - 순차 실행 (1개 step)
 * Parallel - 동일 그룹
 */
sealed class ExecutionNode {
    /**
     * 단일 Step - 순차 실행
     */
    data class Single(
        val step: ExecutionStep
    ) : ExecutionNode()

    /**
     * 병렬 그룹 - 동일 의도 그룹
     *
     * @property steps 병렬 그룹에 속하는 step 목록
     */
    data class Parallel(
        val steps: List<ExecutionStep>
    ) : ExecutionNode()
}
