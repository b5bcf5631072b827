package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * Ingest request: the document text to chunk, embed and store. A missing documentId gets a random
 * UUID.
 */
@Serializable
data class IngestRequest(
    val documentId: String? = null,
    val content: String,
    val title: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
