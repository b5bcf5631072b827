package io.soltemex.runner

import io.soltemex.execution.ExecutionStep

/**
 * ExecutionPlan - Step들의 실행 계획
 *
 * 각 node는 Single 또는 Parallel 그룹.
 *
 * @property nodes 실행 노드 목록
 */
data class ExecutionPlan(
    val nodes: List<ExecutionNode>
) {
    /**
     * 총 step 수
     */
    val totalSteps: Int
        get() = nodes.sumOf {
            // Exhaustive over the sealed nodes, so a new node kind must be counted here; a
            // Parallel with no steps adds zero.
            when (it) {
                is ExecutionNode.Single -> 1
                is ExecutionNode.Parallel -> it.steps.size
            }
        }

    companion object {
        /**
         * Step 목록에서 ExecutionPlan 생성 (순차 실행)
         */
        fun sequential(steps: List<ExecutionStep>): ExecutionPlan {
            return ExecutionPlan(steps.map { ExecutionNode.Single(it) })
        }

        /**
         * Step 목록을 단일 병렬 그룹으로 생성
         */
        fun parallel(steps: List<ExecutionStep>): ExecutionPlan {
            // Empty input still yields one zero-step Parallel node.
            return ExecutionPlan(listOf(ExecutionNode.Parallel(steps)))
        }

        /**
         * 빌더 패턴으로 생성
         */
        fun builder(): ExecutionPlanBuilder = ExecutionPlanBuilder()
    }
}
