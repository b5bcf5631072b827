/*
 * Serializable request body holding one role as a plain string, unchecked here.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemberRoleRequest(
    val role: String
)
