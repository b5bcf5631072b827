package io.soltemex.dacs

import io.soltemex.governor.DacsEvaluationRequest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject

// ========================================================================
// Request & Result
// ========================================================================

data class DACSRequest(
    val requestId: String = UUID.randomUUID().toString(),
    val spec: DacsEvaluationRequest,
    val context: String? = null,
    val riskLevel: RiskLevel2 = RiskLevel2.CAUTION,
    val toolName: String? = null,
    val toolInput: JsonObject? = null,
    val requestedAt: Instant = Instant.now()
)
