/*
 * Serializable host network snapshot: byte rates per second stay null when omitted, and the
 * interface list defaults to empty.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class HostNetwork(
    val rxBytesPerSec: Double? = null,
    val txBytesPerSec: Double? = null,
    val interfaces: List<HostNetInterface> = emptyList(),
)
