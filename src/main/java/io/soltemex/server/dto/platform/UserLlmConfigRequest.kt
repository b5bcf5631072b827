package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * User LLM config upsert request: a field left out keeps the stored value; the API key is
 * stored encrypted.
 */
@Serializable
data class UserLlmConfigRequest(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val apiKey: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null
)
