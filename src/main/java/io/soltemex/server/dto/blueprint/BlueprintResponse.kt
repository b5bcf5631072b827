/*
 * Serializable shapes for blueprint replies: a summary row for lists, and a full response whose
 * structure holds the nodes and the edges between them.
 */
package io.soltemex.server.dto.blueprint

import kotlinx.serialization.Serializable

/** Blueprint 목록 항목. */
@Serializable
data class BlueprintSummary(
    val blueprintId: String,
    val specId: String,
    val status: BlueprintStatus,
    val nodeCount: Int,
    val createdAt: String
)

/** Blueprint 상세: 단계(nodes)와 연결(edges). */
@Serializable
data class BlueprintResponse(
    val blueprintId: String,
    val specId: String,
    val status: BlueprintStatus,
    val structure: BlueprintStructure,
    val createdAt: String,
    val validatedAt: String? = null
)

@Serializable
data class BlueprintStructure(
    val nodes: List<BlueprintNode>,
    val edges: List<BlueprintEdge>
)

/** One step of a blueprint: its kind, parameters and the steps it waits for. */
@Serializable
data class BlueprintNode(
    val nodeId: String,
    val type: String,
    val config: Map<String, String> = emptyMap(),
    val dependencies: List<String>? = null
)

@Serializable
enum class BlueprintStatus {
    /**
     * APPROVED is the only status, so serialized blueprints carry only this value, and decoding
     * any other status name fails.
     */
    APPROVED
}
