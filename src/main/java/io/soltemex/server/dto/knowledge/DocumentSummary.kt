/*
 * Holds one knowledge document's summary fields as a value that kotlinx serialization can encode
 * and decode.
 */
package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * Only documentId, title and chunkCount have no defaults, so every construction must supply them.
 */
@Serializable
data class DocumentSummary(
    val documentId: String,
    val title: String?,
    val note: String? = null,
    val chunkCount: Int,
    val categoryId: String? = null,
    val summary: String? = null,
    val contentSize: Int = 0,
    val tags: String? = null,
    val publishedAt: String? = null
)
