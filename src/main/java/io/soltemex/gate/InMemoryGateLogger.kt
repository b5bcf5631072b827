/*
 * Stores gate log entries in memory in arrival order; reads return list copies, either all entries
 * or only those for one request ID.
 */
package io.soltemex.gate

/**
 * In-Memory 구현체
 */
class InMemoryGateLogger : GateLogger {
    private val entries = mutableListOf<GateLogEntry>()

    override fun log(entry: GateLogEntry) {
        entries.add(entry)
    }

    override fun getEntries(requestId: String): List<GateLogEntry> {
        // An unknown request ID gives an empty list.
        return entries.filter { it.requestId == requestId }.toList()
    }

    fun getAllEntries(): List<GateLogEntry> = entries.toList()

    fun getSize(): Int = entries.size
}
