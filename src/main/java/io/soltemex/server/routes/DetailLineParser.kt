package io.soltemex.server.routes

/** Parses `D\t<key>\t<value>` detail lines; anything else (prompts, noise) is dropped. */
internal object DetailLineParser {
    fun parse(line: String): Pair<String, String>? {
        // A leading BOM is stripped after trimming. Limit 3 keeps any tabs inside the value.
        val parts = line.trim().removePrefix("\uFEFF").split('\t', limit = 3)
        return if (parts.size == 3 && parts[0] == "D") parts[1] to parts[2] else null
    }
}
