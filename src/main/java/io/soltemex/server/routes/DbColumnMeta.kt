/*
 * Serializable description of one database column's name, type name and display size.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class DbColumnMeta(
    val name: String,
    val typeName: String,
    val displaySize: Int
)
