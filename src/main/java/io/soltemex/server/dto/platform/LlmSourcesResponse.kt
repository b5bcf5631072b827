/*
 * Serializable wrapper listing sources, plus an optional active source and a forced flag that
 * defaults to false.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class LlmSourcesResponse(
    val sources: List<LlmSourceInfo>,
    val activeSource: String? = null,
    val forced: Boolean = false
)
