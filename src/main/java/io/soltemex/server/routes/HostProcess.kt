/*
 * Serializable record of one process's id, name, CPU and memory figures; the essential flag
 * defaults to false when omitted.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class HostProcess(
    val pid: Long,
    val name: String,
    val cpu: Double,
    val memoryMB: Double,
    val memoryPercent: Double,
    val essential: Boolean = false,
)
