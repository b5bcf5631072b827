/*
 * Reply to a webhook trigger, giving the stored run's id, status name, node count and timing.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class WebhookTriggerResponse(
    val executionId: String,
    val workflowId: String,
    val status: String,
    val nodeCount: Int,
    val durationMs: Long,
    val triggeredAt: String,
)
