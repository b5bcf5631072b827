/*
 * Returns at most the first 8000 characters of the message at index i; an index outside the list
 * throws.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ConversationMessage

class MessageContentPrefixer(private val messages: List<ConversationMessage>) {
        fun truncatedContentAt(i: Int): CharSequence {
            val content = this.messages[i].content
            return content.take(8000)

        }
    }
