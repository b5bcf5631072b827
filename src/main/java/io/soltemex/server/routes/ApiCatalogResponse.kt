package io.soltemex.server.routes

import kotlinx.serialization.Serializable

// =============================================================================
// API Catalog 응답
// =============================================================================

@Serializable
data class ApiCatalogResponse(
    val project: String,
    val entries: List<ApiCatalogEntry>,
    val source: String,
)
