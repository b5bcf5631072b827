package io.soltemex.server.routes

import io.soltemex.governor.ConversationMessage
import io.soltemex.governor.MessageRole

// One history line per message: role label plus at most 200 characters of content.
internal val RecentHistoryTextFunction: (ConversationMessage) -> CharSequence = { message ->
    (if (message.role == MessageRole.USER) "User" else "Assistant") + ": " + message.content.take(200)
}
