/*
 * Serves admin-only reading and saving of the single system-wide LLM configuration. Both handlers
 * first go through adminPlatformRepository, which writes the 403 or 503 reply itself and returns
 * null, so a caller only has to return. The save handler merges the request over the stored config
 * field by field and encrypts a newly given key. It then re-runs the GET handler, so the reply
 * shows what was stored, with a hasApiKey flag in place of the key.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.platform.crypto.AesCipher
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.platform.store.PlatformRepository
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SystemLlmConfigRequest
import io.soltemex.server.dto.platform.SystemLlmConfigResponse
import io.soltemex.server.quota.LimitResponses
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.registry.ServiceRegistry

// ----- System LLM 配置 (Admin only) -----

/** GET /system/llm (admin) — the system LLM config, its API key masked. */
suspend fun PipelineContext<Unit, ApplicationCall>.adminSystemLlmConfig() {
    val repo = adminPlatformRepository() ?: return
    val config = repo.getSystemLlmConfig()
    call.respond(ApiResponse.success(SystemLlmConfigResponse(
        llmProvider = config?.llmProvider,
        llmBaseUrl = config?.llmBaseUrl,
        hasApiKey = !config?.llmApiKeyEnc.isNullOrBlank(),
        governorModel = config?.governorModel,
        generatorModel = config?.generatorModel,
        embeddingModel = config?.embeddingModel,
        applyToAll = config?.applyToAll ?: false,
        updatedAt = config?.updatedAt
    )))
}

/** The platform repository for an admin caller; null after answering 403 or 503. */
private suspend fun PipelineContext<Unit, ApplicationCall>.adminPlatformRepository(): PlatformRepository? {
    // The !! throws if authentication set no UserPrincipal; both handlers are registered inside
    // authenticate blocks.
    val principal = call.authentication.principal<UserPrincipal>()!!
    // An exact, case-sensitive match on the role string "admin".
    if ("admin" !in principal.roles) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Admin only")))
        return null
    }
    val repo = ServiceRegistry.instance.platformRepository()
    if (repo == null) {
        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
        return null
    }
    return repo
}

/**
 * PUT /system/llm (admin) — saves the system LLM config: a field left out keeps the stored value,
 * a new API key is stored encrypted as the user's is (a blank one keeps the stored key while the
 * provider stays). Answers as GET does.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.saveAdminSystemLlmConfig() {
    val repo = adminPlatformRepository() ?: return
    val req = call.receive<SystemLlmConfigRequest>()
    // The tier check sees only the provider named in this request, and it runs before anything is
    // read or written.
    val check = TierLimits.checkCloudKeyProvider(req.llmProvider?.trim())
    if (!check.allowed) {
        call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.failure<Unit>(LimitResponses.toApiError(check)))
        return
    }
    val saved = repo.getSystemLlmConfig()
    // Every merged field is trimmed after the merge, so a field sent as "" replaces the stored
    // value with an empty string, not null.
    val provider = (req.llmProvider ?: saved?.llmProvider)?.trim()
    val newKey = req.apiKey?.trim()
    val keyEnc = when {
        // A blank key keeps the stored ciphertext only while the merged provider matches the saved
        // one, ignoring case. Saved "openai" with request "OPENAI" keeps the key; request
        // "anthropic" stores null. Two null providers also count as equal here.
        newKey.isNullOrBlank() -> saved?.llmApiKeyEnc?.takeIf { provider.equals(saved.llmProvider, ignoreCase = true) }
        // Encryption is needed only when a new key is given, so key-less configs still save
        // without it.
        !AesCipher.isAvailable() -> {
            call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("ENCRYPTION_UNAVAILABLE", "SOLTEMEX_ENCRYPTION_KEY not set. Cannot store API keys.")))
            return
        }
        else -> AesCipher.encrypt(newKey)
    }
    repo.saveSystemLlmConfig(SystemLlmConfig(
        llmProvider = provider,
        llmBaseUrl = (req.llmBaseUrl ?: saved?.llmBaseUrl)?.trim(),
        llmApiKeyEnc = keyEnc,
        governorModel = (req.governorModel ?: saved?.governorModel)?.trim(),
        generatorModel = (req.generatorModel ?: saved?.generatorModel)?.trim(),
        embeddingModel = (req.embeddingModel ?: saved?.embeddingModel)?.trim(),
        applyToAll = req.applyToAll ?: saved?.applyToAll ?: false,
    ))
    // Re-reading through the GET handler repeats the admin check and the repository lookup before
    // answering.
    adminSystemLlmConfig()
}
