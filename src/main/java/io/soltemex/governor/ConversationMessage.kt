package io.soltemex.governor

import kotlinx.serialization.Serializable

/**
 * A single turn in the conversation history.
 */
@Serializable
data class ConversationMessage(
    val role: MessageRole,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val metadata: String? = null
)
