/*
 * Serializable item of a browse listing: name, path and directory flag.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class BrowseEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean
)
