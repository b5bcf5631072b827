package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

/**
 * HLW 노드를 요약 한 줄로 만든다 — id, 종류 이름, description 앞 80글자.
 */
object DescribeNode : (HlwNode) -> CharSequence {
    /**
     * Two leading spaces indent each node; descriptions over 80 characters are cut without an
     * ellipsis.
     */
    private fun HlwNode.describeNode(): CharSequence =
        "  $id (${type.name}): ${description.take(80)}"

    override operator fun invoke(p1: HlwNode): CharSequence =
        p1.describeNode()
}
