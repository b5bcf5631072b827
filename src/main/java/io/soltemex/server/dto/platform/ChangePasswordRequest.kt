/*
 * Serializable request body pairing the current password with its replacement.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String
)
