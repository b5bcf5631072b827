package io.soltemex.governor

/**
 * Formats one line of the triggered part of the command agent's system content.
 */
internal object TriggeredContentMapper : (String) -> CharSequence {
    /**
     * Same formatting as SystemContentMapper; changing PromptText.formatLine changes both.
     */
    override fun invoke(s: String) = PromptText.formatLine(s)
}
