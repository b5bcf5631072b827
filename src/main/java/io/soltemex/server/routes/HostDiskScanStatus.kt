/*
 * Serializable progress snapshot of a host disk scan, with an optional scan result and error.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class HostDiskScanStatus(
    val scan: HostDiskScan?,
    val live: Boolean,
    val running: Boolean,
    val done: Int,
    val total: Int,
    val current: String,
    val error: String? = null
)
