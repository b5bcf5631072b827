package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB Query 응답 (SQL 쿼리 결과)
 */
@Serializable
data class DbQueryResponse(
    val queryType: String,
    val columns: List<DbColumnMeta> = emptyList(),
    val rows: List<List<String?>> = emptyList(),
    val totalRows: Int = 0,
    val affectedRows: Int? = null,
    val elapsed: Long = 0,
    val truncated: Boolean = false,
    val error: String? = null
)
