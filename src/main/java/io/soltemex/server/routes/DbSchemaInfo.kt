package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * DB Schema 정보
 */
@Serializable
data class DbSchemaInfo(
    val catalog: String?,
    val schema: String?,
    val tableCount: Int = 0
)
