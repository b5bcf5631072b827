/*
 * Formats a message as "role: content", keeping only the first 300 content characters.
 */
package io.soltemex.governor

internal object RecentMessageFormatterA {
    fun formatMessage(message: ConversationMessage): CharSequence {
        return "${message.role}: ${message.content.take(300)}"
    }
}
