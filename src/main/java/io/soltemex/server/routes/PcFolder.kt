/*
 * Serializable folder tree: each node has a path, a size in bytes and child folders, empty by
 * default.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class PcFolder(
    val path: String,
    val sizeBytes: Long,
    val children: List<PcFolder> = emptyList()
)
