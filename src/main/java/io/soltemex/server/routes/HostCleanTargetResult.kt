package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 個別の path / target に対する clean 結果。
 */
@Serializable
data class HostCleanTargetResult(
    val id: String,
    val deletedFiles: Int,
    val deletedBytes: Long,
    val skippedFiles: Int,
    val error: String? = null
)
