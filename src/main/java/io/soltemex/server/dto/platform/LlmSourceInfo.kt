/*
 * Serializable description of one source: its key, display label, availability flag, and optional
 * provider and required tier.
 */
package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

@Serializable
data class LlmSourceInfo(
    val source: String,
    val provider: String? = null,
    val label: String,
    val available: Boolean,
    val requiredTier: String? = null
)
