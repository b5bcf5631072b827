/*
 * Serializable description of one model. Tier is a plain String rather than a ModelTier, and the
 * last four fields default to null, so they may be omitted.
 */
package io.soltemex.platform.model

import kotlinx.serialization.Serializable

@Serializable
data class ModelInfo(
    val id: String,
    val name: String,
    val provider: String,
    val tier: String,
    val tierWarning: String? = null,
    val contextWindow: Int? = null,
    val maxOutput: Int? = null,
    val description: String? = null
)
