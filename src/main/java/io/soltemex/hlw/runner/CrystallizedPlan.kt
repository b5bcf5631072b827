package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNode
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Crystallized Plan — persisted DAG topology
 *
 * The plan captures ONLY the topology (node IDs + layer structure).
 * It does NOT include prompts, inputs, or execution results.
 */
@Serializable
data class CrystallizedPlan(
    /** Plan format version */
    val version: Int = 1,

    /** Number of nodes this plan was built from */
    val nodeCount: Int,

    /** Node IDs in their original order — must match exactly for reuse */
    val nodeIds: List<String>,

    /**
     * Execution layers — each inner list contains node indices (0-based).
     */
    val layers: List<List<Int>>
) {
    /**
     * Check if this plan is compatible with the given nodes.
     * Requires exact match of node count and node IDs in order.
     */
    fun isCompatibleWith(nodes: List<HlwNode>): Boolean {
        if (nodes.size != nodeCount) return false
        // Layers hold indices into nodes, so the same IDs in another order would map those indices
        // to different nodes.
        if (nodes.map { it.id } != nodeIds) return false
        // All layer indices must be valid
        return layers.flatten().all { it in nodes.indices }
    }

    /**
     * Json leaves encodeDefaults off by default, so version is omitted while it equals 1, and
     * decoding fills it back in.
     */
    fun toJson(): String = json.encodeToString(this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /** Deserialize a plan from JSON. Returns null if parsing fails. */
        fun fromJson(s: String): CrystallizedPlan? {
            return try {
                json.decodeFromString<CrystallizedPlan>(s)
            } catch (e: Exception) {
                // Any decode failure, such as a missing required field, returns null rather than
                // throwing.
                null
            }
        }

        /** Create a plan from nodes and their computed execution layers. */
        fun fromNodes(nodes: List<HlwNode>, layers: List<List<Int>>): CrystallizedPlan {
            // Layers are stored as given. Their indices are checked only later, by
            // isCompatibleWith.
            return CrystallizedPlan(
                nodeCount = nodes.size,
                nodeIds = nodes.map { it.id },
                layers = layers
            )
        }
    }
}
