/*
 * Renders a conversation message as a dash-prefixed "role: content" line.
 */
package io.soltemex.governor

private fun ConversationMessage.formatMessage() = "- ${this.role}: ${this.content}"
