package io.soltemex.platform.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * ProjectPolicy - 프로젝트 단위 실행 허용 범위, 사용량 한도, 프로젝트 LLM 설정.
 *
 * 허용 목록(allowed*)은 JSON 문자열 배열로 저장된다 (빈 배열 = 제한 없음).
 * 한도 값이 null 이면 그 한도는 없다.
 */
@Serializable
data class ProjectPolicy(
    val projectId: Long,
    val allowedStepTypes: String = "[]",
    val allowedPlugins: String = "[]",
    val allowedDomains: String = "[]",
    val allowedMethods: String = "[]",
    val allowedExecutors: String = "[]",
    val maxRequestsPerDay: Int? = null,
    val maxCreditsPerDay: Int? = null,
    val maxCreditsPerMonth: Int? = null,
    val maxCreditsPerDayPerMember: Int? = null,
    val maxRequestsPerDayPerMember: Int? = null,
    val memberCanCreateWorkflow: Boolean = true,
    val memberPermissionLevel: String = "OPERATOR",
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val llmApiKeyEnc: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val shareKeyWithMembers: Boolean = false,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString()
)
