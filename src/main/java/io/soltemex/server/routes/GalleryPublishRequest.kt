/*
 * Publish request body; title, sessionId and fileName are required, the other fields default when
 * omitted.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class GalleryPublishRequest(
    val title: String,
    val description: String = "",
    val type: String = "presentation",
    val tags: List<String> = emptyList(),
    val sessionId: String,
    val fileName: String
)
