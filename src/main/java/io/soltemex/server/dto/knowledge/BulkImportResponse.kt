package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 일괄 Import 결과 응답
 */
@Serializable
data class BulkImportResponse(
    val totalReceived: Int,
    val savedCount: Int,
    val failedCount: Int,
    val indexingStarted: Boolean,
    val message: String
)
