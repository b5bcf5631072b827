/*
 * Groups workflow nodes by their type's name for Kotlin grouping operations such as eachCount,
 * taking a fresh iterator from the source on each pass.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

class WorkflowNodeGrouping(private val source: Iterable<HlwNode>) : Grouping<HlwNode, String> {
    override fun sourceIterator(): Iterator<HlwNode> = source.iterator()
    override fun keyOf(element: HlwNode): String = element.type.name
}
