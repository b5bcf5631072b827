package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

// ===== Request DTOs =====

/**
 * Batch ingest request DTO
 */
@Serializable
data class BatchIngestRequest(
    val documents: List<IngestRequest>
)
