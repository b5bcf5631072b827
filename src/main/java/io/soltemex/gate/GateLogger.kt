/*
 * Records gate decisions and returns them grouped by request id.
 */
package io.soltemex.gate

/**
 * Gate 판정 기록
 */
interface GateLogger {
    fun log(entry: GateLogEntry)

    fun getEntries(requestId: String): List<GateLogEntry>
}
