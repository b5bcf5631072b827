/*
 * Serves a development endpoint that sends a JSON prompt to the caller's configured LLM provider
 * and returns the generated text. The handler checks an environment flag and the admin role,
 * parses the body, resolves an LLM setting from the platform repository, builds a provider and a
 * COMPLETE request, then wraps the reply content and model in a success response.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.SoltemexLlmKeyResolver
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class DevLlmCallRoute {

    suspend fun create(call: ApplicationCall) {
        // The non-null assertion throws when no UserPrincipal is attached to the call.
        val principal = call.authentication.principal<UserPrincipal>()!!
        // Only reachable for admins when the dev LLM call flag is enabled; otherwise pretend the route does not exist
        if (System.getenv("SOLTEMEX_DEV_LLM_CALL") != "true" || !principal.roles.contains("admin")) {
            call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "Not found")))
            return
        }
        // Throws when the body is not valid JSON or is not a JSON object.
        val requestJson = Json.parseToJsonElement(call.receiveText()).jsonObject
        val repo = ServiceRegistry.instance.platformRepository()
        // A missing repository yields a null setting, which leads to the 503 below.
        val llmSetting = repo?.let { SoltemexLlmKeyResolver.resolve(null, principal.userId.toLongOrNull(), it) }
        if (llmSetting == null) {
            call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("NO_LLM", "No LLM config")))
            return
        }
        val provider = SoltemexLlmKeyResolver.createProvider(llmSetting, modelId = getJsonString(requestJson, "model"), userId = principal.userId.toLongOrNull())
        // A missing "user" sends an empty prompt, and the model falls back to the setting's model
        // and then to an empty string. "maxTokens" is read as text, so 2000 or "2000" both give
        // 2000, while a missing value or "abc" gives 4000.
        val response = provider.call(io.soltemex.execution.impl.LlmRequest(LlmAction.COMPLETE, getJsonString(requestJson, "user") ?: "", getJsonString(requestJson, "model") ?: llmSetting.model ?: "", getJsonString(requestJson, "maxTokens")?.toIntOrNull() ?: 4000, systemPrompt = getJsonString(requestJson, "system"), purpose = "DEV_CALL"))
        call.respond(ApiResponse.success(buildJsonObject {
            put("content", response.content)
            // Reports the requested or fallback model, not a model taken from the provider's
            // response.
            put("model", getJsonString(requestJson, "model") ?: llmSetting.model ?: "")
        }))
    }

    /**
     * Returns null for a missing key or a JSON null, and throws when the value is an object or an
     * array.
     */
    private fun getJsonString(jsonObject: JsonObject, key: String): String? {
        return jsonObject[key]?.jsonPrimitive?.contentOrNull
    }
}
