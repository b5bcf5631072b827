package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** 검색 결과 항목. */
@Serializable
data class PcFileHit(
    val path: String,
    val sizeBytes: Long,
    val modified: String,
    val source: String,
)
