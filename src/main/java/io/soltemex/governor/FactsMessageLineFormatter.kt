/*
 * Formats a message as "User: …" or "Assistant: …", keeping only the first 300 content characters.
 */
package io.soltemex.governor

internal object FactsMessageLineFormatter : (ConversationMessage) -> CharSequence {
    override fun invoke(msg: ConversationMessage): CharSequence {
        val role = if (msg.role == MessageRole.USER) "User" else "Assistant"
        return "$role: ${msg.content.take(300)}"
    }
}
