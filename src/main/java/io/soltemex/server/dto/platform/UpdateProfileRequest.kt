/*
 * Serializable profile update body; each of its three fields decodes to null when its key is
 * omitted.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val displayName: String? = null,
    val alias: String? = null,
    val avatarEmoji: String? = null
)
