package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * Ingest result: the stored document id and how many chunks were embedded.
 */
@Serializable
data class IngestResponse(
    val documentId: String,
    val title: String? = null,
    val chunkCount: Int,
    val indexed: Boolean
)
