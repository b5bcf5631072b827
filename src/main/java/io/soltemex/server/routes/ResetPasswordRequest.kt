/*
 * Request body for a password reset, holding only the new password.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(val newPassword: String)
