package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * One column of a table in the DB explorer: JDBC type name and size, nullability, and its key
 * roles ([foreignKey] as `table.column`).
 */
@Serializable
data class DbColumnInfo(
    val name: String,
    val type: String,
    val size: Int,
    val decimalDigits: Int? = null,
    val nullable: Boolean,
    val primaryKey: Boolean = false,
    val foreignKey: String? = null,
    val defaultValue: String? = null,
    val remarks: String? = null
)
