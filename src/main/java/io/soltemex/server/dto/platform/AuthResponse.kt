/*
 * Serializable authentication result: an access token plus the user's identity, optional profile
 * fields, and permission flags that default to false.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accessToken: String,
    val userId: Long,
    val email: String,
    val displayName: String,
    val alias: String? = null,
    val avatarEmoji: String? = null,
    val isAdmin: Boolean = false,
    val canCreateProject: Boolean = false
)
