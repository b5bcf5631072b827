/*
 * Serializable record of one image's base64 data, MIME type, source, optional description and
 * pixel size.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.Serializable

@Serializable
data class ImageAsset(
    val id: String,
    val source: String,
    val base64: String,
    val mimeType: String,
    val description: String = "",
    val width: Int? = null,
    val height: Int? = null
)
