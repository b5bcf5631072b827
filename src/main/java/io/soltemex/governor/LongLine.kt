/*
 * Formats a message as a bullet of its first 300 content characters.
 */
package io.soltemex.governor

val longLine = ::toLongLine

fun toLongLine(m: ConversationMessage): String =
    "- ${m.content.take(300)}"
