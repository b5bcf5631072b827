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

/**
 * An API key as the account routes show it. [apiKey] carries the raw key only in the answer that
 * created it; afterwards only [apiKeyPrefix] identifies it.
 */
@Serializable
data class ApiKeyResponse(
    val keyId: Long,
    val apiKey: String? = null,
    val apiKeyPrefix: String,
    val label: String? = null,
    val expiresAt: String? = null,
    val createdAt: String
)
