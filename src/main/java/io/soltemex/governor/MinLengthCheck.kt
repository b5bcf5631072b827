package io.soltemex.governor

// Keeps values at least 2 chars long (repeatedOutputNote).
internal object MinLengthCheck : (String) -> Boolean {
    /**
     * Drops empty and single-character literals: "ab" passes, "a" does not.
     */
    override fun invoke(lit: String): Boolean = lit.length >= 2
}
