/*
 * Request body for a memory update, in which every field is optional and defaults to null.
 */
package io.soltemex.server.routes

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemoryRequest(
    val title: String? = null,
    val content: String? = null,
    val keywords: String? = null
)
