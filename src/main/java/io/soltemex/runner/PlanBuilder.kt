package io.soltemex.runner

import io.soltemex.execution.ExecutionStep

/**
 * Builder for creating execution plans with sequential/parallel control
 *
 * Example usage (Builder - primary):
 * ```
 * val plan = ExecutionPlan2.builder()
 *     .addStep(getEmails)           // sequential
 *     .addStep(checkUnread)         // sequential
 *     .addSteps(scrollDown, scrollUp) // parallel
 *     .addStep(processData)         // sequential
 *     .build()
 * ```
 */
class PlanBuilder {
    /**
     * Node order follows the order of add calls.
     */
    private val nodes = mutableListOf<PlanNode>()

    /**
     * Add a single step to execute sequentially
     */
    fun addStep(step: ExecutionStep): PlanBuilder {
        nodes.add(PlanNode.SingleNode(step))
        return this
    }

    /**
     * Add multiple steps as a single parallel node
     * (they will execute concurrently)
     */
    fun addSteps(vararg steps: ExecutionStep): PlanBuilder {
        // The vararg form builds one parallel node, but the List overload adds separate sequential
        // nodes. Choose the overload deliberately.
        return addParallel(steps.toList())
    }

    /**
     * Add a list of steps, each as its own sequential node
     */
    fun addSteps(steps: List<ExecutionStep>): PlanBuilder {
        steps.forEach { nodes.add(PlanNode.SingleNode(it)) }
        return this
    }

    /**
     * Add a parallel group explicitly
     */
    fun addParallel(steps: List<ExecutionStep>): PlanBuilder {
        // An empty group is dropped, so the builder never adds an empty ParallelNode.
        if (steps.isNotEmpty()) {
            nodes.add(PlanNode.ParallelNode(steps))
        }
        return this
    }

    /**
     * Build the execution plan
     */
    fun build(): ExecutionPlan2 {
        // Copies the list, so later add calls do not alter an already built plan.
        return ExecutionPlan2(nodes.toList())
    }
}
