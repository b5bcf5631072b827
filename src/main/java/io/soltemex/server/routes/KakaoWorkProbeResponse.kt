/*
 * Serializable probe result with a success flag, conversations and an optional error.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class KakaoWorkProbeResponse(
    val ok: Boolean,
    val conversations: List<KakaoWorkConvInfo> = emptyList(),
    val error: String? = null
)
