/*
 * Carries one required name string, which has no default, so decoding fails when it is absent.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwRenameRequest(
    val name: String
)
