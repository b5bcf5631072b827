/*
 * Turns execution records into a filled-in workflow: records with a generated step are indexed by
 * node id, then each top-level node passes through compileNode, which recurses into REPEAT bodies.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.model.HlwWorkflow

/**
 * 실행 기록에서 생성된 step을 원본 워크플로우의 ACT 노드에 채워 넣어
 * "compiled-" 워크플로우를 만든다. REPEAT 본문도 재귀적으로 처리한다.
 */
object WorkflowCompiler {

    fun compileWorkflow(
        workflow: HlwWorkflow,
        records: List<HlwNodeExecutionRecord2>
    ): HlwWorkflow {
        // When several records share a node id, associateBy keeps the last one.
        val recordByNodeId = records
            .filter { it.generatedStep != null }
            .associateBy { it.nodeId }

        val compiledNodes = workflow.nodes.map { node ->
            compileNode(node, recordByNodeId)
        }

        // The id stays the same; only name and nodes are replaced.
        return workflow.copy(
            name = "compiled-${workflow.id}",
            nodes = compiledNodes
        )
    }

    private fun compileNode(
        node: HlwNode,
        recordByNodeId: Map<String, HlwNodeExecutionRecord2>
    ): HlwNode {
        return when (node) {
            is HlwNode.Act -> {
                // An existing step always wins; generated steps only fill empty ACT nodes.
                if (node.step != null) node
                else {
                    val generated = recordByNodeId[node.id]?.generatedStep
                    if (generated != null) node.copy(step = generated) else node
                }
            }
            is HlwNode.Repeat -> node.copy(
                body = node.body.map { compileNode(it, recordByNodeId) }
            )
            else -> node
        }
    }
}
