package io.soltemex.governor

/**
 * Credentials for a domain that are waiting to be checked against its auth endpoint.
 */
data class PendingCredentialVerify(
    val domain: String,
    val baseUrl: String,
    val authEndpoint: String,
    val username: String,
    val password: String
)
