/*
 * Keeps gates in a copy-on-write list keyed by gate id. check walks them by ascending priority and
 * logs each gate's verdict through the GateLogger. It stops at the first Deny, so later gates are
 * neither run nor logged. When no gate denies, or none is registered, the result is an Allow
 * tagged "gate-chain".
 */
package io.soltemex.gate

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * GateChain — the registered gates in priority order (lower first). [check] asks every gate,
 * logs each decision to [logger], and returns the first Deny (or an Allow when all allow).
 */
class GateChain(private val logger: GateLogger) {

    /** A registered gate as the gate listing shows it. */
    class Entry(val gate: Gate, val priority: Int, val status: String = "ACTIVE") {
        val gateId: String get() = gate.id
        val gateName: String get() = gate.name
    }

    private val entries = CopyOnWriteArrayList<Entry>()

    fun register(gate: Gate, priority: Int) {
        // Re-registering an id replaces the earlier entry and its priority, so each gate id
        // appears at most once.
        entries.removeIf { it.gateId == gate.id }
        entries.add(Entry(gate, priority))
    }

    /**
     * sortedBy is stable, so equal priorities keep list order, and a re-registered gate moves
     * behind its equals.
     */
    fun entries(): List<Entry> = entries.sortedBy { it.priority }

    fun check(context: GateContext): GateResult {
        var denied: GateResult? = null
        for (entry in entries()) {
            val result = entry.gate.check(context)
            // Logging comes before the deny test, so the denying gate's decision is logged as
            // well; its timestamp is the result's checkedAt.
            logger.log(
                GateLogEntry(
                    logId = UUID.randomUUID().toString(),
                    gateName = entry.gateName,
                    requestId = context.requestId,
                    result = if (result.isAllow()) "ALLOW" else "DENY",
                    denyCode = (result as? GateResult.Deny)?.code,
                    timestamp = result.checkedAt,
                )
            )
            if (result.isDeny()) {
                denied = result
                break
            }
        }
        return denied ?: GateResult.Allow("gate-chain")
    }
}
