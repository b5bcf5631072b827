package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * Project LLM config upsert request (the project's owners): a field left out keeps the stored
 * value; the API key is stored encrypted. With [shareKeyWithMembers] the project's LLM answers
 * its members.
 */
@Serializable
data class ProjectLlmConfigRequest(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val apiKey: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val shareKeyWithMembers: Boolean? = null
)
