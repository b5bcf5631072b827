package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/** Per-interface network rates and byte totals. */
@Serializable
data class HostNetInterface(
    val name: String,
    val description: String? = null,
    val rxBytesPerSec: Double? = null,
    val txBytesPerSec: Double? = null,
    val linkBitsPerSec: Long? = null,
    val rxTotalBytes: Long = 0,
    val txTotalBytes: Long = 0,
)
