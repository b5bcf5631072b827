package io.soltemex.governor

/**
 * Wraps a name in backticks for the per-file generation prompt.
 */
internal object PerFileBacktickQuoter : (String) -> CharSequence {
    /**
     * Example: Order becomes `Order`; backticks inside the name are not escaped.
     */
    override fun invoke(s: String) = "`$s`"
}
