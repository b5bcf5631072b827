package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * ApiKeyRecord - 발급된 API 키 (원문은 저장하지 않고 해시와 앞부분만 보관).
 */
@Serializable
data class ApiKeyRecord(
    val keyId: Long = 0L,
    val userId: Long,
    val projectId: Long,
    val apiKeyHash: String,
    val apiKeyPrefix: String,
    val label: String? = null,
    val expiresAt: String? = null,
    val createdAt: String = Instant.now().toString()
)
