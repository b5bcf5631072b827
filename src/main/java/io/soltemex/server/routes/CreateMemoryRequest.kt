package io.soltemex.server.routes

import kotlinx.serialization.Serializable

// ===========================================================================
// Memory Types
// ===========================================================================

/**
 * 메모리 생성 요청
 */
@Serializable
data class CreateMemoryRequest(
    /** 메모리 유형 */
    val type: String,
    val title: String,
    val content: String,
    val keywords: String? = null,
)
