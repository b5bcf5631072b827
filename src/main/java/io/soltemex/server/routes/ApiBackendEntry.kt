package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Serializable description of an API backend.
 */
@Serializable
data class ApiBackendEntry(
    val name: String,
    val baseUrl: String,
    val authEndpoint: String,
    val hasCredential: Boolean,
    val credentialId: String? = null,
    val documentId: String? = null
)
