package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 사이즈 응답
 */
@Serializable
data class SizeResponse(
    val size: Int,
    val storeId: String,
    val reindexing: Boolean = false,
    val reindexProgress: String? = null
)
