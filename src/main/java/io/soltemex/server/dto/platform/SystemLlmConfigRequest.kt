package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * System LLM config upsert request (admin): a field left out keeps the stored value; the API key
 * is stored encrypted. [applyToAll] puts the system setting before every user's own.
 */
@Serializable
data class SystemLlmConfigRequest(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val apiKey: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val applyToAll: Boolean? = null
)
