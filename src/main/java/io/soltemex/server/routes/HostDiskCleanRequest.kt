package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * クリーンアップ実行リクエスト
 */
@Serializable
data class HostDiskCleanRequest(
    val files: List<String> = emptyList(),
    val targets: List<String> = emptyList()
)
