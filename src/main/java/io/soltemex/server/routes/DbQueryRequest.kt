package io.soltemex.server.routes

import kotlinx.serialization.Serializable

// ===== Query =====

/**
 * Query request
 */
@Serializable
data class DbQueryRequest(
    val sql: String,
    val catalog: String? = null,
    val maxRows: Int = 1000,
    val timeout: Int = 30
)
