package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * OAuth App Config API 응답 DTO.
 *
 * clientSecret은 응답에서 마스킹("***")된다.
 */

// ============================================================================
// DTOs
// ============================================================================

@Serializable
data class OAuthAppConfigResponse(
    val provider: String,
    val clientId: String,
    val clientSecretMasked: String,
    val redirectUri: String,
    val updatedAt: Long
)
