package io.soltemex.server.routes

/** Parses a `K<tab>key<tab>value` line into a key/value pair. */
internal object KeyValueLineParser : (String) -> Pair<String, String>? {
    override fun invoke(l: String): Pair<String, String>? {
        // Limit 3 keeps tabs inside the value; any other line shape yields null.
        val parts = l.trim().removePrefix("\ufeff").split('\t', limit = 3)
        return if (parts.size == 3 && parts[0] == "K") parts[1] to parts[2] else null
    }
}
