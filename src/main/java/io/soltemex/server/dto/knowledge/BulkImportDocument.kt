/*
 * Carries one document of a bulk knowledge import as serializable data.
 */
package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

/**
 * Decoding needs only title and content; any omitted field takes its default.
 */
@Serializable
data class BulkImportDocument(
    val documentId: String? = null,
    val title: String,
    val content: String,
    val scope: String = "global",
    val categoryId: String? = null,
    val tags: String? = null,
    val publishedAt: String? = null,
    val note: String? = null,
)
