/*
 * Serializable file listing for a sandbox path, with a count and an optional absolute path.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class SandboxFilesResponse(
    val path: String,
    val files: List<SandboxFileEntry>,
    val totalFiles: Int,
    val absolutePath: String? = null
)
