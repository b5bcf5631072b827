package io.soltemex.knowledge

import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * KnowledgeCategory - 지식 문서 대분류
 *
 * [docCount]와 [totalSize]는 저장소가 소속 문서로부터 다시 센다 (refreshCategoryCounts).
 */
@Serializable
data class KnowledgeCategory(
    val categoryId: String,
    val scope: String? = null,
    val name: String,
    val summary: String,
    val docCount: Int = 0,
    val totalSize: Long = 0,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString()
)
