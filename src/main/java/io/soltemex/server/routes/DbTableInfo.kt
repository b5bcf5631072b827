package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB 테이블 정보
 */
@Serializable
data class DbTableInfo(
    val name: String,
    val type: String,
    val catalog: String? = null,
    val schema: String? = null,
    val comment: String? = null
)
