package io.soltemex.governor

/**
 * Wraps a name in backticks for the phased generation prompt.
 */
internal object PhasedBacktickQuoter : (String) -> CharSequence {
    /**
     * Matches PerFileBacktickQuoter, so both prompts quote names the same way.
     */
    override fun invoke(s: String) = "`$s`"
}
