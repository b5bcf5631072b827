package io.soltemex.server.routes

/** Parses `ps -A -o pid=,comm=` lines into [HostExeInfo]; a line without a numeric pid yields null. */
internal object MacProcessLineParser {
    fun parse(line: String): HostExeInfo? {
        val trimmed = line.trim()
        // Limit 2 keeps spaces inside the command path. A line without a command gives "".
        val parts = trimmed.split(Regex("\\s+"), limit = 2)
        val pid = parts.getOrNull(0)?.toLongOrNull() ?: return null
        return HostExeInfo(pid, parts.getOrNull(1) ?: "")
    }
}
