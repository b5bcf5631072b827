package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow

/**
 * HLW DSL Compiler
 *
 * Converts a Skeleton Workflow + Execution Records into a Compiled Workflow.
 * Compiled workflows embed the generated ExecutionSteps from the records
 * into Act nodes that have no step yet.
 */
object HlwCompiler {

    /**
     * Compile a skeleton workflow by embedding generated ExecutionSteps
     * from the provided execution records into Act nodes.
     *
     * @param skeleton The original skeleton workflow
     * @param records Node execution records, possibly containing a generatedStep
     * @return Compiled workflow with embedded ExecutionSteps
     */
    fun compile(
        skeleton: HlwWorkflow,
        records: List<HlwNodeExecutionRecord>
    ): HlwWorkflow {
        // Filtering first keeps a later record without a step from hiding an earlier one that has
        // one. With duplicate nodeIds, the last record carrying a step wins.
        val stepMap = records
            .filter { it.generatedStep != null }
            .associateBy { it.nodeId }

        val compiledNodes = skeleton.nodes.map { node -> compileNode(node, stepMap) }

        // Every call adds the prefix again, so compiling a compiled workflow gives
        // "compiled-compiled-…".
        return skeleton.copy(
            id = "compiled-${skeleton.id}",
            nodes = compiledNodes
        )
    }

    private fun compileNode(
        node: HlwNode,
        stepMap: Map<String, HlwNodeExecutionRecord>
    ): HlwNode {
        return when (node) {
            is HlwNode.Act -> {
                // An embedded step always wins over any record, so recompiling never replaces it.
                if (node.step != null) {
                    node // Already compiled
                } else {
                    val step = stepMap[node.id]?.generatedStep
                    if (step != null) {
                        node.copy(step = step)
                    } else {
                        node // No generated step available
                    }
                }
            }

            is HlwNode.Repeat -> {
                // Only Repeat bodies are recursed. Act nodes nested inside any other node type are
                // left unfilled.
                val compiledBody = node.body.map { compileNode(it, stepMap) }
                node.copy(body = compiledBody)
            }

            // Other nodes: pass through as-is
            else -> node
        }
    }
}
