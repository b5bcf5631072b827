package io.soltemex.governor

/**
 * Formats a ConversationMessage as "role: first-300-chars".
 */
internal object RecentMessageFormatter : (ConversationMessage) -> CharSequence {
    /**
     * Content is cut to 300 characters, and shorter messages pass through unchanged.
     */
    override fun invoke(m: ConversationMessage): CharSequence = "${m.role}: ${m.content.take(300)}"
}
