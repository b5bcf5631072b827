/*
 * Gives the same output as RecentMessageFormatterA: role, colon, then at most 300 content
 * characters.
 */
package io.soltemex.governor

internal object RecentMessageFormatterB {
    fun formatMessage(message: ConversationMessage): CharSequence {
        return "${message.role}: ${message.content.take(300)}"
    }
}
