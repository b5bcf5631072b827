/*
 * Holds lists of index groups, a cycle flag with its member indices, per-index dependency sets,
 * and maps from output names to producing indices.
 */
package io.soltemex.hlw.runner

data class LayerBuildResult(
    val layers: List<List<Int>>,
    val hasCycle: Boolean,
    val cycleNodeIndices: List<Int> = emptyList(),
    val dependencies: Array<out Set<Int>>,
    val outputProducers: Map<String, Int>,
    val outputProducersAll: Map<String, List<Int>>
) {
    // dependencies and outputProducersAll take no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LayerBuildResult) return false
        return layers == other.layers && hasCycle == other.hasCycle &&
            cycleNodeIndices == other.cycleNodeIndices && outputProducers == other.outputProducers
    }

    /**
     * Hashing only the layers stays consistent with equals, because equal results always have
     * equal layers.
     */
    override fun hashCode(): Int = layers.hashCode()
}
