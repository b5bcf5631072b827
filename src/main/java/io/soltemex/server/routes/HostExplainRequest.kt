package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** 호스트 설명 요청 본문. */
@Serializable
data class HostExplainRequest(
    val kind: String,
    val subject: String,
    val pid: Long? = null,
    val facts: Map<String, String> = emptyMap(),
    val lang: String = "ko",
)
