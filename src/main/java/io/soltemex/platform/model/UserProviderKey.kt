/*
 * Serializable per-user provider record; every field except userId and provider defaults to null.
 */
package io.soltemex.platform.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProviderKey(
    val userId: Long,
    val provider: String,
    val apiKeyEnc: String? = null,
    val baseUrl: String? = null,
    val governorModel: String? = null,
    val createdAt: String? = null
)
