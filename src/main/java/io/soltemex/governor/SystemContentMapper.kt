package io.soltemex.governor

/**
 * Formats one line of the command agent's system content.
 */
internal object SystemContentMapper : (String) -> CharSequence {
    /**
     * Delegates to PromptText.formatLine, so system and triggered lines format identically.
     */
    override fun invoke(s: String) = PromptText.formatLine(s)
}
