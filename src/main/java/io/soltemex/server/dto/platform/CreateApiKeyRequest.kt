package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

// =============================================================================
// API Key DTOs
// =============================================================================

@Serializable
data class CreateApiKeyRequest(
    val label: String? = null,
    val expiresAt: String? = null
)
