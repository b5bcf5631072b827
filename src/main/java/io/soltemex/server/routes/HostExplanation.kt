package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 호스트에 대한 설명 (요약, 내용, 이유, 안전성, 조언, 사실 목록, 모델).
 */
@Serializable
data class HostExplanation(
    val summary: String = "",
    val what: String = "",
    val why: String = "",
    val safety: String = "",
    val safetyNote: String = "",
    val advice: String = "",
    val facts: Map<String, String> = emptyMap(),
    val model: String = ""
)
