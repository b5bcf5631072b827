package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * 카테고리 목록 응답
 */
@Serializable
data class CategoryListResponse(
    val categories: List<CategoryResponse>,
    val total: Int
)
