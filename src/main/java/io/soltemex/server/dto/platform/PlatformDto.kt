package io.soltemex.server.dto.platform

import io.soltemex.platform.model.ApiKeyRecord
import io.soltemex.platform.model.Project
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.platform.model.User

/**
 * Convert a domain User to a response DTO.
 */
fun User.toDto() = UserDto(
    userId = userId,
    email = email,
    displayName = displayName,
    alias = alias,
    avatarEmoji = avatarEmoji,
    isActive = isActive,
    isAdmin = isAdmin,
    canCreateProject = canCreateProject,
    createdAt = createdAt
)

/**
 * Convert a domain Project to a response DTO.
 */
fun Project.toDto() = ProjectDto(
    projectId = projectId,
    name = name,
    description = description,
    ownerUserId = ownerUserId,
    defaultModel = defaultModel,
    isDefault = isDefault,
    createdAt = createdAt,
    updatedAt = updatedAt
)

/**
 * Convert an ApiKeyRecord to a response DTO.
 */
fun ApiKeyRecord.toDto(rawKey: String? = null) = ApiKeyResponse(
    keyId = keyId,
    apiKey = rawKey,
    apiKeyPrefix = apiKeyPrefix,
    label = label,
    expiresAt = expiresAt,
    createdAt = createdAt
)

/**
 * Convert a domain ProjectPolicy to a response DTO.
 * API keys are masked — only boolean presence is exposed.
 */
fun ProjectPolicy.toDto() = ProjectPolicyDto(
    projectId = projectId,
    allowedStepTypes = allowedStepTypes,
    allowedPlugins = allowedPlugins,
    maxRequestsPerDay = maxRequestsPerDay,
    maxCreditsPerDay = maxCreditsPerDay,
    maxCreditsPerMonth = maxCreditsPerMonth,
    maxCreditsPerDayPerMember = maxCreditsPerDayPerMember,
    maxRequestsPerDayPerMember = maxRequestsPerDayPerMember,
    memberCanCreateWorkflow = memberCanCreateWorkflow,
    memberPermissionLevel = memberPermissionLevel,
    allowedDomains = allowedDomains,
    allowedMethods = allowedMethods,
    allowedExecutors = allowedExecutors,
    llmProvider = llmProvider,
    llmBaseUrl = llmBaseUrl,
    governorModel = governorModel,
    generatorModel = generatorModel,
    embeddingModel = embeddingModel,
    hasAnthropicKey = !llmApiKeyEnc.isNullOrBlank(),
    shareKeyWithMembers = shareKeyWithMembers,
    createdAt = createdAt,
    updatedAt = updatedAt
)
