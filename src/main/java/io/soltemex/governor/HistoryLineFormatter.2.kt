package io.soltemex.governor

object HistoryLineFormatter {
    /**
     * Any non-USER role is labelled Assistant. Content is capped at 800 chars.
     */
    fun formatHistoryLine(message: ConversationMessage): String =
        "${if (message.role == MessageRole.USER) "User" else "Assistant"}: ${message.content.take(800)}"
}
