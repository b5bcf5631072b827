package io.soltemex.gate

import java.time.Instant

/**
 * One gate decision: which gate judged which request, and how.
 */
data class GateLogEntry(
    val logId: String,
    val gateName: String,
    val requestId: String,
    /** "ALLOW" or "DENY" */
    val result: String,
    val denyCode: String? = null,
    val timestamp: Instant = Instant.now()
)
