package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** OS 드라이브 정보. */
@Serializable
data class PcDrive(
    val root: String,
    val totalBytes: Long,
    val freeBytes: Long,
)
