package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 시스템 LLM 설정 응답 DTO
 *
 * API 키 평문은 노출하지 않으며, 설정 여부만 boolean 플래그로 반환한다.
 */
@Serializable
data class SystemLlmConfigResponse(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val hasApiKey: Boolean = false,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val applyToAll: Boolean = false,
    val updatedAt: String? = null
)
