package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode
import kotlin.jvm.internal.Ref

internal class NodeListFormatter(private val governor: ConversationalGovernor, private val indent: String, private val counter: Ref.IntRef) {
    // The counter is shared with the caller; a repeat's body advances it by the number of nested nodes.
    fun formatNodeWithBody(node: HlwNode) = governor.formatNodeLine(node, counter.element++, indent).let { line ->
        when {
            // An empty repeat prints only its own line and advances the counter by one.
            node is HlwNode.Repeat && node.body.isNotEmpty() -> {
                "$line\n${governor.formatNodeList(node.body, "$indent    ", counter.element)}".also {
                    // The body was numbered from the value after this node. E.g. node 3 with
                    // countNodes returning 2 leaves the counter at 6.
                    counter.element += governor.countNodes(node.body)
                }
            }
            else -> line
        }
    }
}
