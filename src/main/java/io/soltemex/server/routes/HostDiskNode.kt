/*
 * Serializable tree node describing one disk entry and its nested sub-entries.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Children defaults to null, which stays distinct from an empty list of children.
 */
@Serializable
data class HostDiskNode(
    val id: String,
    val name: String,
    val path: String,
    val sizeBytes: Long,
    val category: String,
    val tags: List<String> = emptyList(),
    val children: List<HostDiskNode>? = null
)
