package io.soltemex.server.config

import io.ktor.server.auth.Principal
import io.soltemex.auth.AuthScheme

/**
 * User Principal
 *
 * Represents an authenticated user.
 *
 * `projectId` is the project the session authenticated to, or `null`.
 */
data class UserPrincipal(
    val userId: String,
    val roles: List<String>,
    val projectId: Long? = null,
    val authType: AuthScheme = AuthScheme.JWT
) : Principal
