package io.soltemex.dacs

import io.soltemex.governor.Spec

import java.time.Instant
import java.util.UUID

import kotlinx.serialization.json.JsonObject

/**
 * Request for a DACS risk evaluation
 */

data class DACSRequest(
    val requestId: String = UUID.randomUUID().toString(),
    val spec: Spec,
    val context: String? = null,
    /** Risk level of the request (never null) */
    val riskLevel: DACSRiskLevel = DACSRiskLevel.CAUTION,
    /** Name of the tool being called, if any */
    val toolName: String? = null,
    /** Input arguments of the tool call, if any */
    val toolInput: JsonObject? = null,
    val requestedAt: Instant = Instant.now()
)

/** The B-side name of [DACSRequest]. */
typealias DacsRequest = DACSRequest
