/*
 * Groups a list of HlwNode values with a list of node type names.
 */
package io.soltemex.governor

import io.soltemex.hlw.model.HlwNode

data class FragmentCandidate(
    val nodes: List<HlwNode>,
    val nodeTypes: List<String>
)
