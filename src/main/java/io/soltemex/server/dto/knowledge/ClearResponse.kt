/*
 * Serializable result that reports whether clearing happened, with an accompanying message.
 */
package io.soltemex.server.dto.knowledge

import kotlinx.serialization.Serializable

@Serializable
data class ClearResponse(
    val cleared: Boolean,
    val message: String
)
