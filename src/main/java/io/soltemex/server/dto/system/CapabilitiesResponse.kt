/*
 * Serializable reply that lists executors and plugins, each as CapabilityInfo entries.
 */
package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

@Serializable
data class CapabilitiesResponse(
    val executors: List<CapabilityInfo>,
    val plugins: List<CapabilityInfo>,
)
