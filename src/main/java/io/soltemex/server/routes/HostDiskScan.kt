package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Result of a disk scan run: the scanned tree, clean candidates and findings.
 */
@Serializable
data class HostDiskScan(
    val root: String,
    val tree: List<HostDiskNode>,
    val cleanTargets: List<HostCleanTarget>,
    val findings: List<HostDiskFinding>,
    val partial: Boolean,
    val scannedMs: Long,
    val finishedAt: Long = 0
)
