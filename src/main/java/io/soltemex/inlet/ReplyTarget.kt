package io.soltemex.inlet

/**
 * ReplyTarget - Metadata for routing responses back to the originating channel
 */
data class ReplyTarget(
    val channelType: String,
    val channelId: String,
    val threadId: String? = null // Optional thread to reply in
)
