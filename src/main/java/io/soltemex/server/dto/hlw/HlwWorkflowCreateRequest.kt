/*
 * Serializable creation request: a workflow string plus a visibility that is null when omitted.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwWorkflowCreateRequest(
    val workflow: String,
    val visibility: String? = null
)
