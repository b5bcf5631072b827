/*
 * Serializable data for one cleanup candidate: its id, path, criteria, byte size and file count.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class HostCleanTarget(
    val id: String,
    val path: String,
    val criteria: String,
    val sizeBytes: Long,
    val fileCount: Int
)
