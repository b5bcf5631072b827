/*
 * Records where an HlwNode.Act sits: a parent index and an optional body index.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

private data class NodeRef(
    val parentIndex: Int,
    val bodyIndex: Int?,
    val node: HlwNode.Act,
)
