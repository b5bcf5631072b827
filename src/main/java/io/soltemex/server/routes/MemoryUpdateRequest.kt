/*
 * Request body carrying only the new text content of a memory.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class MemoryUpdateRequest(
    val content: String
)
