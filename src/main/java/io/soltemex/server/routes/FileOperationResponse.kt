package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 파일 작업 응답
 */
@Serializable
data class FileOperationResponse(
    /** 파일 경로 */
    val path: String,

    /** 성공 여부 */
    val success: Boolean
)
