/*
 * Mounts the LLM configuration routes at system, user and project level, and holds two helpers:
 * one maps a provider key to a display label, and the other tests a connection. The test looks up
 * the provider in ProviderRegistry, builds a client for its API class, times one short completion,
 * and folds success or any exception into an LlmTestResponse.
 */
package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.server.dto.platform.LlmTestRequest
import io.soltemex.server.dto.platform.LlmTestResponse
import io.soltemex.server.service.ProviderRegistry
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun Route.llmConfigRoutes() {
    // System-level config
    route("/system") { SystemLlmRoutes() }

    // User-level config
    route("/platform/me/llm") { MeLlmRoutes() }
    // Each of these calls adds a different handler group under the same /platform/me/llm prefix,
    // so together they make up that one path's routes.
    route("/platform/me/llm") { MeLlmConfigRoutes() }
    route("/platform/me/llm") { MeLlmActivateRoutes() }
    route("/platform/me/llm") { MeLlmProviderTestRoutes() }
    route("/platform/me/llm") { MeLlmPreferencesRoutes() }
    route("/platform/me/llm") { MeLlmModelIdsRoutes() }

    // Project-level config
    route("/platform/projects/{id}/llm") { ProjectLlmOverrideRoutes() }
    route("/projects/{id}/llm/status") { ProjectLlmStatusRoutes() }
}

/**
 * Matching ignores case, and some keys share a label (CLAUDE_CODE and CLAUDE_BRIDGE, GEMINI and
 * GOOGLE); an unknown key is returned as given, not uppercased, and null yields "Unknown".
 */
private fun providerDisplayLabel(provider: String?): String = when (provider?.uppercase()) {
    "CLAUDE_CODE" -> "Claude Code Bridge"
    "CLAUDE_BRIDGE" -> "Claude Code Bridge"
    "CODEX" -> "Codex (ChatGPT)"
    "OPENAI" -> "OpenAI"
    "GEMINI" -> "Google Gemini"
    "GOOGLE" -> "Google Gemini"
    "ANTHROPIC" -> "Anthropic"
    "QWEN" -> "Qwen"
    "DEEPSEEK" -> "DeepSeek"
    "OLLAMA" -> "Ollama"
    else -> provider ?: "Unknown"
}

private suspend fun testLlmConnection(request: LlmTestRequest): LlmTestResponse {
    return try {
        // A missing provider defaults to OPENAI; uppercasing makes the registry lookup and the
        // QWEN check below case-insensitive.
        val providerKey = request.provider?.uppercase() ?: "OPENAI"
        val providerDef = ProviderRegistry.findProvider(providerKey)
        // The model falls back from the request to the registry default and then to a fixed name,
        // so it is never null.
        val model = request.model ?: providerDef?.defaultModel ?: "gpt-5.4-mini"
        // The registry entry's API class picks the client, and an unregistered provider uses the
        // OpenAI-compatible branch; an unrecognised class goes to the else branch, which sends no
        // extra headers or body fields.
        val llmProvider: LlmProvider = when (providerDef?.apiClass ?: "OPENAI_COMPAT") {
            "OPENAI_COMPAT" -> {
                val extraBody = mutableMapOf<String, JsonElement>()
                // Extra body fields are copied only when the registry holds them as a JSON object;
                // any other JSON shape is ignored.
                providerDef?.extraBodyFields?.let { eb ->
                    if (eb is JsonObject) {
                        eb.forEach { (k, v) -> extraBody[k] = v }
                    }
                }
                // Qwen 전용 추가 헤더 (OpenRouter / DashScope)
                val extraHeaders = if (providerKey == "QWEN") {
                    val baseUrl = request.baseUrl ?: providerDef?.baseUrl ?: ""
                     if (baseUrl.contains("openrouter")) {
                        mapOf("HTTP-Referer" to "https://app.example", "X-Title" to "soltemex")
                     } else if (baseUrl.contains("dashscope")) {
                        mapOf("X-DashScope-Wait-Timeout" to "30")
                     } else emptyMap<String, String>()
                } else emptyMap<String, String>()
                OpenAIProvider.fromEnv(
                    model,
                    apiKey = request.apiKey,
                    baseUrl = request.baseUrl ?: providerDef?.baseUrl,
                    extraHeaders = extraHeaders,
                    extraBody = extraBody
                )
            }
            "ANTHROPIC" -> AnthropicProvider.fromEnv(model, apiKey = request.apiKey, baseUrl = request.baseUrl)
            "GEMINI" -> GeminiProvider.fromConfig(model, apiKey = request.apiKey, baseUrl = request.baseUrl
                ?: "https://generativelanguage.googleapis.com/v1beta")
            else -> OpenAIProvider.fromEnv(model, apiKey = request.apiKey, baseUrl = request.baseUrl ?: providerDef?.baseUrl)
        }

        val startTime = System.currentTimeMillis()
        val response = llmProvider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = "Say 'ok' in one word.",
                model = model,
                maxTokens = 10
            )
        )
        val responseTime = System.currentTimeMillis() - startTime

        // The reply is cut to its first 50 characters so a long answer cannot bloat the message.
        LlmTestResponse(
            success = true,
            message = "Connection successful: ${response.content.take(50)}",
            modelUsed = model,
            responseTimeMs = responseTime
        )
    } catch (e: Exception) {
        // Any exception, including one from the lookup or from client construction, becomes a
        // failed response instead of propagating.
        LlmTestResponse(
            success = false,
            message = "Connection failed: ${e.message}"
        )
    }
}
