package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 문서 상세 응답
 */
@Serializable
data class DocumentDetailResponse(
    val documentId: String,
    val title: String?,
    val note: String? = null,
    val content: String? = null,
    val chunkCount: Int,
    val categoryId: String? = null,
    val summary: String? = null,
    val contentSize: Int = 0,
    val tags: String? = null,
    val publishedAt: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
