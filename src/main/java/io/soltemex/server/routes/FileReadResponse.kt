package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 파일 읽기 응답
 */
@Serializable
data class FileReadResponse(
    /** 파일 내용 */
    val content: String,

    /** 파일 경로 */
    val path: String,

    /** 파일 크기 */
    val size: Long
)
