/*
 * Serializable shapes of the gate listing: one GateInfo per gate, with its priority, wrapped in
 * GatesResponse.
 */
package io.soltemex.server.dto.system

import kotlinx.serialization.Serializable

/**
 * 게이트 정보
 */
@Serializable
data class GateInfo(
    val gateId: String,
    val name: String,
    val priority: Int,
    val status: String
)

@Serializable
data class GatesResponse(
    val gates: List<GateInfo>
)
