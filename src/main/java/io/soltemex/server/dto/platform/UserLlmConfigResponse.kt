package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * User LLM config response (API key masked).
 */
@Serializable
data class UserLlmConfigResponse(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val hasApiKey: Boolean = false,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val activeSource: String? = null,
    val updatedAt: String? = null,
    val connectedProviders: List<ConnectedProvider> = emptyList()
)
