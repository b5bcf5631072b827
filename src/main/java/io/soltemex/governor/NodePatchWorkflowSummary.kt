package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

/** NodePatch 워크플로우 요약의 노드 한 줄 포매터. 대상 노드에 화살표를 붙인다. */
internal class NodePatchWorkflowSummary(private val targetId: String) : (HlwNode) -> CharSequence {
    /**
     * Target row gets an arrow, others a space; descriptions keep at most 60 characters.
     */
    override fun invoke(node: HlwNode): CharSequence =
        "${if (node.id == targetId) "→" else " "} ${node.id} (${node.type}): ${node.description.take(60)}"
}
