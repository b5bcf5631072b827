package io.soltemex.governor

/**
 * Returns at most the first 500 characters of a message's content.
 */
internal object TruncatedMessageSelector : (ConversationMessage) -> CharSequence {
    override fun invoke(msg: ConversationMessage): CharSequence = msg.content.take(500)
}
