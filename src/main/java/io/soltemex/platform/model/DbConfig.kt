package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * DB 설정
 */
@Serializable
data class DbConfig(
    val type: String,
    val url: String? = null,
    val user: String? = null,
    val password: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
