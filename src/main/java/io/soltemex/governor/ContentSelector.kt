/*
 * Maps a conversation message to its content text, unchanged.
 */
package io.soltemex.governor

object ContentSelector : (ConversationMessage) -> CharSequence {
    override fun invoke(message: ConversationMessage): CharSequence = message.content
}
