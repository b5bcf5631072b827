/*
 * Serializable response pairing a list of document summaries with an integer total.
 */
package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer at compile time.
 */
@Serializable
data class DocumentListResponse(
    val documents: List<DocumentSummary>,
    val total: Int
)
