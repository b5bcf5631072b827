package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Image payload encoded as base64.
 */
@Serializable
data class ImageData(
    val base64: String,
    val mimeType: String,
    val fileName: String? = null
)
