package io.soltemex.governor

// Keeps a stray token if it occurs in the input, or (when at least 2 chars long) in the reply.
internal class StrayRelevanceFilter(private val input: String, private val reply: String) : (String) -> Boolean {
    /**
     * A one-character token is kept only if it appears in the input itself.
     */
    override fun invoke(s: String): Boolean = input.contains(s) || (s.length >= 2 && reply.contains(s))
}
