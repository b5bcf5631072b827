/*
 * Mounts the LLM HTTP routes and runs the connection test. registerRoutes places groups under
 * /system, /platform/me/llm and /platform/projects/{projectId}/llm. Each group wraps its handlers
 * in authenticate, accepting JWT or API key with the first success winning; only the providers
 * catalog sits outside it. Handlers get the platform repository from ServiceRegistry and reply in
 * ApiResponse envelopes with error codes. testConnection picks a provider implementation from the
 * registry entry's apiClass and times one tiny completion, turning any exception into a failed
 * result rather than an error status.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authentication
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.platform.ConnectedProvider
import io.soltemex.server.dto.platform.ModelCatalogResponse
import io.soltemex.server.dto.platform.UserLlmConfigResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.ModelCatalogService
import io.ktor.server.routing.route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.server.dto.platform.LlmTestRequest
import io.soltemex.server.dto.platform.LlmTestResponse
import io.soltemex.server.service.ProviderRegistry
import io.soltemex.platform.crypto.AesCipher
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.server.dto.platform.ProjectLlmConfigRequest
import io.soltemex.server.dto.platform.toDto
import io.soltemex.server.quota.LimitResponses
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.server.service.ResolvedLlmConfig
import kotlinx.serialization.json.JsonObject

/**
 * LLM Capability Hub — the system LLM config, the provider catalog, the user's LLM config, sources
 * and connection test, and the project's LLM config.
 */
object LlmRoutes {

    /**
     * Several route calls share the /platform/me/llm path, so their GET, POST, PUT and source
     * handlers all end up under the same prefix.
     */
    fun registerRoutes(route: Route) {
        // System admin LLM config (admin only) and the provider catalog
        route.route("/system") { systemLlmRoutes() }

        // User LLM settings
        route.route("/platform/me/llm") { meLlmGetRoutes() }
        route.route("/platform/me/llm") { meLlmPostRoutes() }
        route.route("/platform/me/llm") { meLlmPutRoutes() }
        // The user's LLM sources: GET /sources, GET /discover, POST /switch
        route.route("/platform/me/llm") { with(AuthenticatedRoutes) { registerRoutes() } }

        // Project LLM settings
        route.route("/platform/projects/{projectId}/llm") { projectLlmRoutes() }
    }

    /** GET/PUT /system/llm (admin), GET /system/llm/providers (the providers.json catalog). */
    private fun Route.systemLlmRoutes() {
        // GET /providers is registered beside the authenticate block, not inside it, so the
        // catalog is served without credentials.
        route("/llm") {
            authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
                get { adminSystemLlmConfig() }
                put { saveAdminSystemLlmConfig() }
            }
            get("/providers") { with(ProvidersRoute()) { run() } }
        }
    }

    /**
     * GET /platform/me/llm — the user's LLM config (API key masked) and the providers holding a
     * stored key; GET /platform/me/llm/models — the model catalog, of one provider with `?provider=`.
     */
    private fun Route.meLlmGetRoutes() {
        authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            // Check order: a missing repository gives 503, then a non-numeric principal userId
            // gives 400, before anything is read.
            get {
                val repo = ServiceRegistry.platformRepository() ?: return@get call.respond(HttpStatusCode.ServiceUnavailable,
                    ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
                // The principal carries the id as a string; the store is keyed by Long.
                val userId = call.authentication.principal<UserPrincipal>()!!.userId.toLongOrNull()
                    ?: return@get call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_USER", "User ID not numeric")))
                val c = repo.getUserLlmConfig(userId)
                // Only a hasApiKey boolean leaves the server, never the encrypted key. Each stored
                // provider key is listed with its provider and governor model.
                call.respond(ApiResponse.success(UserLlmConfigResponse(
                    c?.llmProvider, c?.llmBaseUrl, !c?.llmApiKeyEnc.isNullOrBlank(), c?.governorModel, c?.generatorModel,
                    c?.embeddingModel, c?.activeSource, c?.updatedAt,
                    repo.listUserProviderKeys(userId).map { ConnectedProvider(it.provider, it.governorModel) })))
            }
            get("/models") {
                // Without ?provider= the whole catalog is returned; an empty value such as
                // ?provider= is "" rather than null and goes to the per-provider lookup.
                val provider = call.request.queryParameters["provider"]
                call.respond(ApiResponse.success(ModelCatalogResponse(
                    provider?.let { ModelCatalogService.getModelsByProvider(it) } ?: ModelCatalogService.getAllModels())))
            }
        }
    }

    /** PUT /platform/me/llm — saves the user's LLM config; a changed model is verified with the provider first. */
    private fun Route.meLlmPutRoutes() {
        authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            put { call.putUserLlmConfig() }
        }
    }

    /** POST /platform/me/llm/test — one short call through the given provider settings. */
    private fun Route.meLlmPostRoutes() {
        authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            // The envelope is always success, even when the test fails; failure shows only as
            // success=false inside LlmTestResponse.
            post("/test") { call.respond(ApiResponse.success(testConnection(call.receive<LlmTestRequest>()))) }
        }
    }

    /**
     * PUT /platform/projects/{projectId}/llm (the project's owners) — the project's LLM: a field left
     * out keeps the stored value, a new API key is stored encrypted; the rest of the policy stays.
     */
    private fun Route.projectLlmRoutes() {
        authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            put {
                // manage = true asks for the managing level of access; a null result ends the
                // handler here with no further reply.
                val (store, project) = call.projectOrRespond(manage = true) ?: return@put
                val req = call.receive<ProjectLlmConfigRequest>()
                // The tier check covers only the provider named in the request and runs before the
                // policy is read.
                val check = TierLimits.checkCloudKeyProvider(req.llmProvider?.trim())
                if (!check.allowed) {
                    return@put call.respond(HttpStatusCode(402, "Payment Required"), ApiResponse.failure<Unit>(LimitResponses.toApiError(check)))
                }
                // A project with no policy starts from a default ProjectPolicy holding only its
                // id, so copy keeps every non-LLM field at its default.
                val current = store.getPolicy(project.projectId) ?: ProjectPolicy(projectId = project.projectId)
                val newKey = req.apiKey?.trim()
                // The encryption check applies only when a new key is given, so settings without a
                // key save without it.
                if (!newKey.isNullOrBlank() && !AesCipher.isAvailable()) {
                    return@put call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(
                        ApiError("ENCRYPTION_UNAVAILABLE", "SOLTEMEX_ENCRYPTION_KEY not set. Cannot store API keys.")))
                }
                // Unlike the system config, a blank key here always keeps the stored key, even
                // across a provider change: stored OPENAI with a key, then a request for ANTHROPIC
                // with no key, leaves the old ciphertext in place.
                val policy = current.copy(
                    llmProvider = (req.llmProvider ?: current.llmProvider)?.trim(),
                    llmBaseUrl = (req.llmBaseUrl ?: current.llmBaseUrl)?.trim(),
                    llmApiKeyEnc = if (newKey.isNullOrBlank()) current.llmApiKeyEnc else AesCipher.encrypt(newKey),
                    governorModel = (req.governorModel ?: current.governorModel)?.trim(),
                    generatorModel = (req.generatorModel ?: current.generatorModel)?.trim(),
                    embeddingModel = (req.embeddingModel ?: current.embeddingModel)?.trim(),
                    shareKeyWithMembers = req.shareKeyWithMembers ?: current.shareKeyWithMembers,
                )
                store.upsertPolicy(policy)
                // Answers with the policy as re-read after the upsert, falling back to the built
                // copy if that read returns null.
                call.respond(ApiResponse.success((store.getPolicy(project.projectId) ?: policy).toDto()))
            }
        }
    }

    /**
     * Matches on the upper-cased name, so "deepseek" gives "DeepSeek", and GOOGLE and GEMINI share
     * a label. An unknown name comes back as given ("mistral" stays "mistral"), and null gives
     * "Unknown".
     */
    fun getProviderDisplayName(provider: String?): String = when (provider?.uppercase()) {
        "OPENAI" -> "OpenAI"
        "ANTHROPIC" -> "Anthropic"
        "QWEN" -> "Qwen"
        "DEEPSEEK" -> "DeepSeek"
        "OLLAMA" -> "Ollama"
        "GOOGLE", "GEMINI" -> "Google Gemini"
        "CODEX" -> "Codex (ChatGPT)"
        "CLAUDE_CODE", "CLAUDE_BRIDGE" -> "Claude Code Bridge"
        else -> provider ?: "Unknown"
    }
}

// =========================================================================
// Connection test helper
// =========================================================================

private suspend fun testConnection(req: LlmTestRequest): LlmTestResponse {
    return try {
        // The provider name is upper-cased before the registry lookup, and a missing one counts as
        // OPENAI.
        val provider = req.provider?.uppercase() ?: "OPENAI"
        val known = ProviderRegistry.findProvider(provider)
        val baseUrl = known?.baseUrl
        // Model precedence is the request's model, then the registry default, then the fixed name.
        val model = req.model ?: known?.defaultModel ?: "gpt-5.4-mini"

        // Choose provider implementation
        val llmProvider: LlmProvider = when (known?.apiClass ?: "OPENAI_COMPAT") {
            "OPENAI_COMPAT" -> {
                // Extra body fields are used only when the registry holds a JSON object; any other
                // JSON value, or none, gives an empty map.
                val extra = known?.extraBodyFields
                    ?.let { elem ->
                        when (elem) {
                            is JsonObject -> elem.toMap()
                            else -> emptyMap()
                        }
                    }
                    ?: emptyMap()
                // Extra headers apply only to QWEN and are chosen by a substring of the base URL,
                // with the request's URL taking precedence over the registry's.
                val headers = if (provider == "QWEN") {
                    // With no URL from either source, the empty string matches neither case, so no
                    // headers are sent.
                    val url = (req.baseUrl ?: baseUrl ?: "")
                    when {
                        url.contains("openrouter") -> mapOf(
                            "HTTP-Referer" to "https://llm-client.example",
                            "X-Title" to "llm-client"
                        )
                        url.contains("dashscope") -> mapOf("X-DashScope-Wait-Timeout" to "30")
                        else -> emptyMap()
                    }
                } else emptyMap()

                // The OpenAI-compatible client takes the request's base URL over the registry's.
                // The Anthropic branch gets only the request's URL, and Gemini falls back to a
                // fixed public endpoint.
                OpenAIProvider.fromEnv(
                    model = model,
                    apiKey = req.apiKey,
                    baseUrl = req.baseUrl ?: baseUrl,
                    headers = headers,
                    extraBody = extra
                )
            }
            "ANTHROPIC" -> AnthropicProvider.fromEnv(
                model = model,
                apiKey = req.apiKey,
                baseUrl = req.baseUrl
            )
            "GEMINI" -> GeminiProvider.fromConfig(
                model = model,
                apiKey = req.apiKey,
                baseUrl = req.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta"
            )
            // Ollama, the Claude Code CLI/bridge and Codex are built as chat builds them.
            else -> LlmKeyResolver.createProvider(
                ResolvedLlmConfig("PERSONAL", provider, req.baseUrl ?: baseUrl, req.apiKey, model, model, null)
            )
        }

        // Timing starts after the provider is built, so only the single call is measured.
        val startTime = System.currentTimeMillis()
        // The call uses a fixed one-word prompt with maxTokens 10, keeping the test cheap.
        val response = llmProvider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = "Say 'ok' in one word.",
                model = model,
                maxTokens = 10
            )
        )
        val latency = System.currentTimeMillis() - startTime

        // The reply text is cut to its first 50 characters for the message.
        LlmTestResponse(
            success = true,
            message = "Connection successful: ${response.content.take(50)}",
            model = model,
            responseTimeMs = latency
        )
    } catch (e: Exception) {
        // Any exception, from building the provider or from the call, lands here, and the result
        // carries only the error message, with no model or time.
        LlmTestResponse(
            success = false,
            message = "Connection failed: ${e.message}"
        )
    }
}
