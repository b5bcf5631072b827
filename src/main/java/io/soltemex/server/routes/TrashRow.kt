/*
 * Serializable row holding a status, path, byte count and optional detail.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class TrashRow(
    val status: String,
    val path: String,
    val bytes: Long,
    val detail: String = "",
)
