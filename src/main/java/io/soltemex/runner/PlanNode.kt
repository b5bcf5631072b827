package io.soltemex.runner

import io.soltemex.execution.ExecutionStep

/**
 * A node in the execution plan tree
 *
 * Either a single step or a group of parallel steps.
 */
sealed class PlanNode {
    /**
     * A single step to execute sequentially
     */
    data class SingleNode(val step: ExecutionStep) : PlanNode() {
        /**
         * Overrides the data-class default so output shows "Single" rather than "SingleNode".
         */
        override fun toString(): String = "Single(step=$step)"
    }

    /**
     * A group of steps that can execute in parallel
     */
    data class ParallelNode(val steps: List<ExecutionStep>) : PlanNode() {
        /**
         * Shortened likewise to "Parallel"; the full step list is printed.
         */
        override fun toString(): String = "Parallel(steps=$steps)"
    }
}
