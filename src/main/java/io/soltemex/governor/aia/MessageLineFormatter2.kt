/*
 * Renders one indexed message as a single entry prefixed with its index and role.
 */
package io.soltemex.governor.aia

import io.soltemex.governor.ConversationMessage
import kotlin.collections.IndexedValue

object MessageLineFormatter2 {
        fun formatMessage(value: IndexedValue<ConversationMessage>): CharSequence {
            val (index, message) = value
            val content = message.content
            // Over 5000 chars keeps head 3500 and tail 1500, e.g. 8000 chars keep 0–3499 and
            // 6500–7999 around a cut marker.
            val body = if (content.length <= 5000) content
                else content.take(3500) + "\n…(cut)…\n" + content.takeLast(1500)
            return "[#$index ${message.role}] $body"
        }
    }
