/*
 * Formats a message as its role name in brackets, then its content cut to 500 characters.
 */
package io.soltemex.governor

import kotlin.text.take

private object HistoryTextFormatter : (ConversationMessage) -> CharSequence {
    override fun invoke(msg: ConversationMessage): CharSequence = "[${msg.role.name}] ${msg.content.take(500)}"

}
