/*
 * Makes a dash list line from a message's first 400 characters, turning newlines into spaces so it
 * stays one line.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ConversationMessage

object MessageLineFormatter : (ConversationMessage) -> CharSequence {
    override fun invoke(
        message: ConversationMessage,
    ): CharSequence =
        "- ${message.content.take(400).replace("\n", " ")}"
}
