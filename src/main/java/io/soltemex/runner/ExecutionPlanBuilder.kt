/*
 * Collects nodes in call order and wraps them in an ExecutionPlan; addStep and addSteps append one
 * Single node per step, and addParallel appends one Parallel group per call.
 */
package io.soltemex.runner

import io.soltemex.execution.ExecutionStep

/**
 * ExecutionPlan 빌더
 */
class ExecutionPlanBuilder {
    private val nodes = mutableListOf<ExecutionNode>()

    /**
     * 순차 step 추가
     */
    fun addStep(step: ExecutionStep): ExecutionPlanBuilder {
        nodes.add(ExecutionNode.Single(step))
        return this
    }

    /**
     * 순차 steps 추가
     */
    fun addSteps(steps: List<ExecutionStep>): ExecutionPlanBuilder {
        steps.forEach { nodes.add(ExecutionNode.Single(it)) }
        return this
    }

    /**
     * 병렬 그룹 추가 (빈 목록은 무시됨)
     */
    fun addParallel(steps: List<ExecutionStep>): ExecutionPlanBuilder {
        // An empty list adds no node, so this builder never produces an empty Parallel group.
        if (steps.isNotEmpty()) {
            nodes.add(ExecutionNode.Parallel(steps))
        }
        return this
    }

    /**
     * 병렬 그룹 추가
     */
    fun addParallel(vararg steps: ExecutionStep): ExecutionPlanBuilder {
        return addParallel(steps.toList())
    }

    /**
     * ExecutionPlan 빌드
     */
    fun build(): ExecutionPlan {
        // toList copies the nodes, so steps added after build do not change a plan already built.
        return ExecutionPlan(nodes.toList())
    }
}
