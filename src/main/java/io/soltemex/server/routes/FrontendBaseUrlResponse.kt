package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 공개 베이스 URL 조회 응답.
 */
@Serializable
data class FrontendBaseUrlResponse(val url: String)
