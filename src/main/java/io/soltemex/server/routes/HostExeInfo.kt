/*
 * Serializable executable details for a process id; text fields default to empty strings.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class HostExeInfo(
    val pid: Long,
    val path: String = "",
    val description: String = "",
    val company: String = "",
    val product: String = ""
)
