package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 공개 베이스 URL 설정 요청.
 */
@Serializable
data class FrontendBaseUrlRequest(val url: String)
