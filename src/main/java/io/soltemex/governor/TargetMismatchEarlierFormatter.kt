package io.soltemex.governor

/**
 * Renders earlier messages as one `- <content trimmed to 200 chars>`
 * line per message.
 */
internal fun formatTargetMismatchEarlierBlock(earlier: List<ConversationMessage>): String =
    earlier.joinToString("\n") { "- ${it.content.take(200)}" }
