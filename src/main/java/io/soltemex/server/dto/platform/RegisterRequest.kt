/*
 * Serializable registration payload; alias and avatarEmoji may be omitted, and then default to
 * null.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val displayName: String,
    val alias: String? = null,
    val avatarEmoji: String? = null
)
