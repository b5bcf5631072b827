/*
 * Serializable record linking a refresh token hash to a user, an optional device and an expiry.
 */
package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * When decoding, missing id becomes 0 and missing deviceId or createdAt become null.
 */
@Serializable
data class RefreshTokenRecord(
    val id: Long = 0,
    val userId: Long,
    val tokenHash: String,
    val deviceId: String? = null,
    val expiresAt: String,
    val createdAt: String? = null
)
