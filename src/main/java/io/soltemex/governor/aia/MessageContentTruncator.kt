/*
 * Cuts a message's content to its first limit characters; shorter content comes back whole.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ConversationMessage

class MessageContentTruncator(private val limit: Int) {
        fun truncateContent(message: ConversationMessage): CharSequence  {
            return message.content.take(this.limit)
        }
    }
