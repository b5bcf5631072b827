/*
 * Formats a message as a labelled history line, keeping at most its first 800 content characters.
 */
package io.soltemex.governor

object HistoryLineFormatter : (ConversationMessage) -> CharSequence {
    /**
     * Any role other than USER is labelled Assistant, and 1000 characters of content shrink to
     * 800.
     */
    override fun invoke(message: ConversationMessage): CharSequence =
        "${if (message.role == MessageRole.USER) "User" else "Assistant"}: ${message.content.take(800)}"

    /**
     * Builds the same text as invoke, but returns it as a String.
     */
    fun formatHistoryLine(message: ConversationMessage): String =
        "${if (message.role == MessageRole.USER) "User" else "Assistant"}: ${message.content.take(800)}"
}
