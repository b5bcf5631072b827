package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Response after successful credential save
 */
@Serializable
data class CredentialSavedResponse(
    val credentialId: String,
    val serviceType: String,
    val serviceName: String,
    val scope: String
)
