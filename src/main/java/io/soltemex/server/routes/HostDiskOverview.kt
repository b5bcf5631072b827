/*
 * Serializable summary of one drive's total, used and free space in bytes.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class HostDiskOverview(
    val drive: String,
    val totalBytes: Long,
    val usedBytes: Long,
    val freeBytes: Long
)
