package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * SystemLlmConfig - 관리자가 정한 시스템 LLM 설정. API 키는 암호화된 채로 보관한다.
 *
 * [applyToAll] 이 true 이면 사용자 설정보다 우선한다.
 */
@Serializable
data class SystemLlmConfig(
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val llmApiKeyEnc: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val applyToAll: Boolean = false,
    val updatedAt: String = Instant.now().toString()
)
