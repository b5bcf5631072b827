package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 파일 쓰기 응답
 */
@Serializable
data class FileWriteResponse(
    val path: String,
    val size: Long
)
