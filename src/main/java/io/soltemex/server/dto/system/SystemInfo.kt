/*
 * Serializable record of version, uptime and status, each encoded under its property name.
 */
package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

@Serializable
data class SystemInfo(
    val version: String,
    val uptime: Long,
    val status: String
)
