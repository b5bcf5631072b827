/*
 * Returns a message's full content with no truncation.
 */
package io.soltemex.governor

internal object MessageContentSelector : (ConversationMessage) -> CharSequence {
    override fun invoke(msg: ConversationMessage): CharSequence = msg.content
}
