package io.soltemex.runner

import io.soltemex.execution.ExecutionStep

/**
 * Execution plan with nodes
 *
 * Created via Factory or Builder.
 */
data class ExecutionPlan2(
    val nodes: List<PlanNode>
) {
    companion object {
        /**
         * Create a plan from sequential steps
         */
        fun sequential(steps: List<ExecutionStep>): ExecutionPlan2 {
            // Each step becomes its own SingleNode, keeping list order.
            return ExecutionPlan2(steps.map { PlanNode.SingleNode(it) })
        }

        /**
         * Create a plan with parallel execution
         */
        fun parallel(steps: List<ExecutionStep>): ExecutionPlan2 {
            // Unlike PlanBuilder.addParallel, an empty list still yields one ParallelNode with no
            // steps.
            return ExecutionPlan2(listOf(PlanNode.ParallelNode(steps)))
        }

        /**
         * Create a plan builder for manual construction
         */
        fun builder(): PlanBuilder = PlanBuilder()
    }

    /**
     * Counts steps, not nodes: one SingleNode plus a ParallelNode of 3 gives 4.
     */
    fun countSteps(): Int = nodes.sumOf {
        when (it) {
            is PlanNode.SingleNode -> 1
            is PlanNode.ParallelNode -> it.steps.size
        }
    }

    override fun toString(): String = "ExecutionPlan(nodes=$nodes)"
}
