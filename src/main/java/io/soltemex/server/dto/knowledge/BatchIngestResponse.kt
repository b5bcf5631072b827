package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * Serializable batch ingest summary holding document counts and the individual IngestResponse
 * results.
 */
@Serializable
data class BatchIngestResponse(
    val totalDocuments: Int,
    val successCount: Int,
    val failureCount: Int,
    val results: List<IngestResponse>
)
