package io.soltemex.server.routes

import kotlinx.serialization.Serializable

// ===========================================================================
// Data Classes
// ===========================================================================

@Serializable
data class BrowseResponse(
    val current: String,
    val parent: String? = null,
    val entries: List<BrowseEntry>,
    val userHome: String? = null
)
