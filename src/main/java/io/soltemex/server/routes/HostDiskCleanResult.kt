/*
 * Serializable result holding trash rows, per-target results, and the freeBefore and freeAfter
 * values.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class HostDiskCleanResult(
    val files: List<TrashRow>,
    val targets: List<HostCleanTargetResult>,
    val freeBefore: Long,
    val freeAfter: Long,
)
