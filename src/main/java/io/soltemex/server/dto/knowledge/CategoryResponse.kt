/*
 * Holds one knowledge category's identity, scope, name, summary, document count, total size and
 * string timestamps as a serializable response object.
 */
package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

@Serializable
data class CategoryResponse(
    val categoryId: String,
    val scope: String,
    val name: String,
    val summary: String,
    val docCount: Int,
    val totalSize: Long,
    val createdAt: String,
    val updatedAt: String
)
