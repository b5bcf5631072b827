/*
 * Formats a message as its role, a colon, then its content cut to 300 characters.
 */
package io.soltemex.governor

import kotlin.text.take

private object RecentMessageFormatter : (ConversationMessage) -> CharSequence {
    override fun invoke(msg: ConversationMessage): CharSequence = "${msg.role}: ${msg.content.take(300)}"

}
