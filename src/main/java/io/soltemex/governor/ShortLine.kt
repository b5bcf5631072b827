/*
 * Formats a message as a bullet of its first 200 content characters.
 */
package io.soltemex.governor

val shortLine = ::toShortLine

fun toShortLine(m: ConversationMessage): String =
    "- ${m.content.take(200)}"
