/*
 * Turns a conversation message into one role-labelled line, with the content cut to its first 300
 * characters.
 */
package io.soltemex.governor

internal object ActivityMessageLineFormatter : (ConversationMessage) -> CharSequence {
    override fun invoke(msg: ConversationMessage): CharSequence {
        // Any role other than USER is labelled Assistant.
        val role = if (msg.role == MessageRole.USER) "User" else "Assistant"
        return "$role: ${msg.content.take(300)}"
    }
}
