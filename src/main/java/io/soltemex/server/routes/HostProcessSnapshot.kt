/*
 * Holds one serializable snapshot of a host's processes and its CPU, memory and network usage
 * figures.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Core usage, memory detail and network fall back to empty defaults, but intervalSec has no
 * default and must be given, even if null.
 */
@Serializable
data class HostProcessSnapshot(
    val processes: List<HostProcess>,
    val cpuPercent: Double,
    val memoryPercent: Double,
    val totalMemoryMB: Long,
    val usedMemoryMB: Long,
    val cores: Int,
    val coreUsage: List<Double> = emptyList(),
    val memory: HostMemoryDetail = HostMemoryDetail(),
    val network: HostNetwork = HostNetwork(),
    val intervalSec: Double?,
)
