package io.soltemex.knowledge

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * ============================================================
 * KnowledgeDocument - 지식 문서 모델
 * ============================================================
 */
@Serializable
data class KnowledgeDocument(
    val documentId: String,
    val scope: String = "global",
    val title: String,
    val note: String? = null,
    val filePath: String? = null,
    val content: String? = null,
    val contentHash: String,
    val chunkCount: Int = 0,
    val categoryId: String? = null,
    val summary: String? = null,
    val contentSize: Int = 0,
    val tags: String? = null,
    val publishedAt: String? = null,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString()
)
