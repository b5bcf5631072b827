package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * HostDiskFinding — 단일 디스크 점유 분석 결과.
 */
@Serializable
data class HostDiskFinding(
    val id: String,
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val lastModified: String,
    val reason: String,
)
