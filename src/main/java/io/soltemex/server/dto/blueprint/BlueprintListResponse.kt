package io.soltemex.server.dto.blueprint

import kotlinx.serialization.Serializable

/**
 * Paginated blueprint list response
 */
@Serializable
data class BlueprintListResponse(
    /** Blueprint summaries */
    val blueprints: List<BlueprintSummary>,

    /** Total number of blueprints */
    val total: Int,

    /** Current page number */
    val page: Int,

    /** Page size */
    val pageSize: Int
)
