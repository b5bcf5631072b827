package io.soltemex.governor.aia

import kotlinx.serialization.Serializable

/**
 * Individual source block from retrieval.
 */
@Serializable
data class SourceBlock(
    val channel: String,
    val content: String,
    val confidence: String = "MEDIUM",
    val source: String = "",
    val category: String = ""
)
