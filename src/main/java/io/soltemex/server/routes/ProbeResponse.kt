package io.soltemex.server.routes

import kotlinx.serialization.Serializable

// ============================================================
// ProbeResponse — 응답 데이터 클래스
// ============================================================

@Serializable
data class ProbeResponse(
    val status: Int,
    val statusText: String,
    val headers: Map<String, String>,
    val body: String,
    val elapsed: Long,
    val size: Long
)
