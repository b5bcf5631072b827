/*
 * Serializable record of a workflow's id, start time, current node, status and per-node results.
 */
package io.soltemex.hlw.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so omitted fields deserialize as null, PENDING or an empty results
 * map.
 */
@Serializable
data class HlwMeta(
    val workflowId: String? = null,
    val startedAt: String? = null,
    val currentNode: String? = null,
    val status: HlwStatus = HlwStatus.PENDING,
    val nodeResults: MutableMap<String, HlwNodeResult> = mutableMapOf()
)
