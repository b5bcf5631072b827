/*
 * Serializable record holding a document id, a deleted chunk count and a success flag.
 */
package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

@Serializable
data class DeleteResponse(
    val documentId: String,
    val deletedChunks: Int,
    val success: Boolean,
)
