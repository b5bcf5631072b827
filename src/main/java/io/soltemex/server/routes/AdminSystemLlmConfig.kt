package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SystemLlmConfigResponse
import io.soltemex.server.registry.ServiceRegistry

// ----- System LLM 配置 (Admin only) -----

suspend fun PipelineContext<Unit, ApplicationCall>.adminSystemLlmConfig() {
    val principal = call.authentication.principal<UserPrincipal>()!!
    if ("admin" !in principal.roles) {
        call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Admin only")))
        return
    }
    val repo = ServiceRegistry.instance.platformRepository()
    if (repo == null) {
        call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
        return
    }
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
