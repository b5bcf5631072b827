/*
 * Turns an earlier message into one bullet line: its first 300 characters, with newlines replaced
 * by spaces.
 */
package io.soltemex.governor

object OlderAskFormatter {
    fun formatOlderAsk(message: ConversationMessage): String =
        "- ${message.content.take(300).replace("\n", " ")}"
}
