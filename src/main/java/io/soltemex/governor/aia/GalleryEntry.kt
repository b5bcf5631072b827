/*
 * A serializable gallery record in which only id and title are required.
 */
package io.soltemex.governor.aia

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * When createdAt is omitted, each construction or decode stamps the current instant as ISO-8601
 * text.
 */
@Serializable
data class GalleryEntry(
    val id: String,
    val title: String,
    val description: String = "",
    val type: String = "presentation",
    val createdAt: String = Instant.now().toString(),
    val tags: List<String> = emptyList(),
    val thumbnailB64: String? = null,
    val published: Boolean = false,
    val ownerId: String? = null,
)
