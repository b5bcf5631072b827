package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** One project memory as the memory routes answer it. */
@Serializable
data class ProjectMemoryDto(
    val id: Long,
    val type: String,
    val title: String,
    val content: String,
    val keywords: String,
    val createdAt: Long,
    val updatedAt: Long,
    val isActive: Boolean
)

/** Body of a memory create (type, title and content required) or update (any field). */
@Serializable
data class ProjectMemoryRequest(
    val type: String? = null,
    val title: String? = null,
    val content: String? = null,
    val keywords: String? = null
)
