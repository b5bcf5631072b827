/*
 * Holds one snapshot of host memory figures, mostly byte counts plus module speed and slot counts,
 * where every field is optional and defaults to null so a reading that is unavailable is simply
 * left unset.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Because every property has a null default, a payload missing any key still decodes, and with
 * kotlinx.serialization's default settings those null defaults are left out when encoding.
 */
@Serializable
data class HostMemoryDetail(
    val totalBytes: Long? = null,
    val usedBytes: Long? = null,
    val availableBytes: Long? = null,
    val cachedBytes: Long? = null,
    val compressedBytes: Long? = null,
    val committedBytes: Long? = null,
    val commitLimitBytes: Long? = null,
    val swapTotalBytes: Long? = null,
    val swapUsedBytes: Long? = null,
    val pagedPoolBytes: Long? = null,
    val nonPagedPoolBytes: Long? = null,
    val wiredBytes: Long? = null,
    val hardwareReservedBytes: Long? = null,
    val installedBytes: Long? = null,
    val speedMHz: Int? = null,
    val slotsUsed: Int? = null,
    val slotsTotal: Int? = null
)
