package io.soltemex.server.registry

import io.soltemex.hlw.model.HlwWorkflow

/**
 * Entry wrapping an HlwWorkflow with metadata.
 */
data class HlwWorkflowEntry(
    val id: String,
    val workflow: HlwWorkflow,
    val rawJson: String,
    val createdAt: String,
    // Ownership and Genesis fields
    val projectId: Long? = null,
    val ownerId: Long? = null,
    val visibility: String = "PRIVATE",
    val origin: String = "manual",
    val note: String? = null,
    val color: String? = null,
    val genesisContext: String? = null
)

/** The v2 name of [HlwWorkflowEntry]. */
typealias HlwWorkflowEntry2 = HlwWorkflowEntry
