package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Body of POST /sessions/{id}/chat: the user's message, attached images or documents (base64), the
 * client's locale, and how many times the turn may continue on its own (1..20).
 */
@Serializable
data class ChatRequest(
    val message: String,
    val images: List<ImageData>? = null,
    val locale: String? = null,
    val maxContinue: Int = 5,
)
