package io.soltemex.server.routes

import io.soltemex.templates.FillableCell
import kotlinx.serialization.Serializable

// ============================================================================
//  Template DTO
// ============================================================================

@Serializable
data class TemplateDto(
    val name: String,
    val plugin: String,
    val visibility: String,
    val ownerId: String,
    val projectId: String? = null,
    val variables: List<String> = emptyList(),
    val fillableCells: List<FillableCell> = emptyList(),
    val description: String? = null,
    val createdAt: String,
    val ext: String,
)

/** GET /templates 응답. */
@Serializable
data class ListTemplatesResponse(
    val items: List<TemplateDto>,
    val total: Long,
)
