/*
 * Serializable validity result with error messages, which default to an empty list.
 */
package io.soltemex.server.dto.hlw

import kotlinx.serialization.Serializable

@Serializable
data class HlwValidateResponse(
    val valid: Boolean,
    val errors: List<String> = emptyList()
)
