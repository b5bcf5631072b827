package io.soltemex.governor

/** Formats the earlier-context block. */
internal fun formatValueMismatchEarlierBlock(unconsumed: List<ConversationMessage>): String =
    unconsumed.joinToString("\n") { "- ${it.content.take(200)}" }
