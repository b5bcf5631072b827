package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * UserLlmConfig - 사용자 개인 LLM 설정과 활성 소스(PERSONAL, SYSTEM, ...).
 */
@Serializable
data class UserLlmConfig(
    val userId: Long,
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val llmApiKeyEnc: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val activeSource: String? = null,
    val updatedAt: String? = null
)
