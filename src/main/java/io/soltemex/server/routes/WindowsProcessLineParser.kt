package io.soltemex.server.routes

/**
 * Parses `I\t<pid>\t<exe path>\t<description>\t<company>\t<product>` lines from the
 * PowerShell process script into a [HostExeInfo]. Anything that is not an
 * `I`-tagged row with at least six fields is dropped, so the fields can be assumed
 * positional.
 */
internal object WindowsProcessLineParser {
    fun parse(line: String): HostExeInfo? {
        // No split limit is needed because Clean turned tabs into spaces inside every field. The
        // BOM can only precede the first line. Fields beyond the sixth are ignored.
        val parts = line.trim { it != '\t' && it.isWhitespace() }.removePrefix("\uFEFF").split('\t')
        if (parts.size < 6 || parts[0] != "I") return null
        // A non-numeric pid drops the row instead of throwing.
        val pid = parts[1].toLongOrNull() ?: return null
        return HostExeInfo(
            pid,
            parts[2],
            parts[3],
            parts[4],
            parts[5],
        )
    }
}
