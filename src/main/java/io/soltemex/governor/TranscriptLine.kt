/*
 * Renders a message as one "- ROLE: text" line. Any non-USER role prints as ASSISTANT, and the
 * content is kept to 600 characters.
 */
package io.soltemex.governor

internal fun formatTranscriptLine(m: ConversationMessage): CharSequence {
    val role = if (m.role == MessageRole.USER) "USER" else "ASSISTANT"
    return "- $role: ${m.content.replace('\n', ' ').take(600)}"
}
