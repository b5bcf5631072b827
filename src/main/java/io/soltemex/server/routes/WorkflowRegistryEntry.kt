/*
 * Describes one registered workflow as a serializable value, with optional text fields, defaulted
 * origin and visibility, signatures, node count and timestamps.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * workflowId, name, createdAt and updatedAt have no defaults, so decoding requires them, while
 * omitted defaulted fields take their listed values.
 */
@Serializable
data class WorkflowRegistryEntry(
    val workflowId: String,
    val name: String,
    val description: String? = null,
    val domain: String? = null,
    val intent: String? = null,
    val origin: String = "manual",
    val visibility: String = "PRIVATE",
    val inputs: List<WorkflowInputSig> = emptyList(),
    val outputs: List<WorkflowOutputSig> = emptyList(),
    val nodeCount: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)
