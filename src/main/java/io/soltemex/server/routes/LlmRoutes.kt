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
import kotlinx.serialization.json.JsonObject

fun Route.registerRoutes() {
    // System admin LLM config (admin only)
    route("/system") { systemLlmRoutes() }

    // User LLM settings
    route("/platform/me/llm") { meLlmRoutes() }
    route("/platform/me/llm") { meLlmGetRoutes() }
    route("/platform/me/llm") { meLlmPostRoutes() }
    route("/platform/me/llm") { meLlmPutRoutes() }
    route("/platform/me/llm") { meLlmDeleteRoutes() }
    route("/platform/me/llm") { llmAvailableRoutes() }

    // Project LLM settings
    route("/platform/projects/{id}/llm") { projectLlmRoutes() }

    // LLM readiness (project-scoped status)
    route("/projects/{id}/llm/status") { projectLlmStatusRoutes() }
}

// =========================================================================
// Connection test helper
// =========================================================================

private suspend fun testConnection(req: LlmTestRequest): LlmTestResponse {
    return try {
        val provider = req.provider?.uppercase() ?: "OPENAI"
        val known = ProviderRegistry.findProvider(provider)
        val baseUrl = known?.baseUrl
        val model = req.model ?: known?.defaultModel ?: "gpt-5.4-mini"

        // Choose provider implementation
        val llmProvider: LlmProvider = when (known?.apiClass ?: "OPENAI_COMPAT") {
            "OPENAI_COMPAT" -> {
                val extra = known?.extraBodyFields
                    ?.let { elem ->
                        when (elem) {
                            is JsonObject -> elem.toMap()
                            else -> emptyMap()
                        }
                    }
                    ?: emptyMap()
                val headers = if (provider == "QWEN") {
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
            else -> OpenAIProvider.fromEnv(
                model = model,
                apiKey = req.apiKey,
                baseUrl = req.baseUrl ?: baseUrl
            )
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
        val latency = System.currentTimeMillis() - startTime

        LlmTestResponse(
            success = true,
            message = "Connection successful: ${response.content.take(50)}",
            model = model,
            latencyMs = latency
        )
    } catch (e: Exception) {
        LlmTestResponse(
            success = false,
            message = "Connection failed: ${e.message}"
        )
    }
}

private fun getProviderDisplayName(provider: String?): String = when (provider?.uppercase()) {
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
