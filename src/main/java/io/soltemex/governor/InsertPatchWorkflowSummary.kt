package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

/** InsertPatch 워크플로우 요약의 노드 한 줄 포매터. 삽입 기준 노드에 표시를 붙인다. */
internal class InsertPatchWorkflowSummary(private val targetId: String) : (HlwNode) -> CharSequence {
    /**
     * Non-target rows get one space instead of the marker; descriptions are cut to 60 characters.
     */
    override fun invoke(node: HlwNode): CharSequence =
        "${if (node.id == targetId) "→ [삽입 위치 뒤]" else " "} ${node.id} (${node.type}): ${node.description.take(60)}"
}
