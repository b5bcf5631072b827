package io.soltemex.server.routes

// Wraps [s] in double quotes, escaping embedded double quotes.
object JsonStringQuoter {
    /**
     * Example: a"b becomes "a\"b"; other characters pass through unchanged.
     */
    fun quote(s: String): CharSequence =
        "\"" + s.replace("\"", "\\\"") + "\""
}
