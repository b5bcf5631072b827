package io.soltemex.server.dto.platform

import kotlinx.serialization.Serializable

/**
 * 프로젝트 정책 DTO. The project's LLM key is never shown: [hasAnthropicKey] only says whether one
 * is stored. Read back as a request body, omitted fields take the policy defaults, and
 * [hasAnthropicKey], [createdAt] and [updatedAt] are ignored.
 */
@Serializable
data class ProjectPolicyDto(
    val projectId: Long = 0L,
    val allowedStepTypes: String = "[]",
    val allowedPlugins: String = "[]",
    val maxRequestsPerDay: Int? = null,
    val maxCreditsPerDay: Int? = null,
    val maxCreditsPerMonth: Int? = null,
    val maxCreditsPerDayPerMember: Int? = null,
    val maxRequestsPerDayPerMember: Int? = null,
    val memberCanCreateWorkflow: Boolean = true,
    val memberPermissionLevel: String = "OPERATOR",
    val allowedDomains: String = "[]",
    val allowedMethods: String = "[]",
    val allowedExecutors: String = "[]",
    val llmProvider: String? = null,
    val llmBaseUrl: String? = null,
    val governorModel: String? = null,
    val generatorModel: String? = null,
    val embeddingModel: String? = null,
    val hasAnthropicKey: Boolean = false,
    val shareKeyWithMembers: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
