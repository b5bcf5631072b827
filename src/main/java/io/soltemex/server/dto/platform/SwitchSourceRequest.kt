/*
 * Serializable payload naming a source; an absent source field decodes to null.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class SwitchSourceRequest(
    val source: String? = null
)
