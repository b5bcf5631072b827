package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 파일 삭제 요청
 */
@Serializable
data class FileDeleteRequest(
    /** 삭제할 파일 경로 */
    val path: String
)
