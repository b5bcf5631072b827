package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Credential API 응답
 *
 * - 평문 값은 포함하지 않고 maskedPreview만 포함
 */
@Serializable
data class CredentialResponse(
    val credentialId: String,
    val scope: String,
    val ownerUserId: Long? = null,
    val projectId: Long? = null,
    val serviceType: String,
    val serviceName: String,
    val fields: List<String>,
    val maskedPreview: Map<String, String>,
    val createdAt: Long,
    val updatedAt: Long
)
