/*
 * Holds an old path and a new path as one kotlinx-serializable value.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class FileRenameRequest(val oldPath: String, val newPath: String)
