/*
 * Lists the keyless LLM sources by probing each one on the IO dispatcher, then pairs every result
 * with the tier check for its provider name. A failing settings read falls back to a default
 * instead of failing the request.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.soltemex.execution.impl.ChatGptOAuthProvider
import io.soltemex.execution.impl.ClaudeBridgeProvider
import io.soltemex.execution.impl.ClaudeCodeProvider
import io.soltemex.execution.impl.OllamaProvider
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.LlmSourceInfo
import io.soltemex.server.dto.platform.LlmSourcesResponse
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.ProviderRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * LLM 소스 탐색 — the LLMs this machine can reach without a key: Ollama, the Claude Code CLI, the
 * Claude Code bridge and Codex, each probed now (`available`), with the tier each needs.
 */
internal object DiscoverSourcesHandler {
    suspend fun handle(call: ApplicationCall) {
        val meta = ServiceRegistry.metaStore
        // Probes and settings reads run on Dispatchers.IO so blocking work stays off the calling
        // thread. They run one after another.
        val sources = withContext(Dispatchers.IO) {
            // Order is a non-blank SOLTEMEX_OLLAMA_URL, then the registered OLLAMA provider's
            // baseUrl, then the default.
            val ollamaUrl = System.getenv("SOLTEMEX_OLLAMA_URL")?.takeIf { it.isNotBlank() }
                ?: ProviderRegistry.findProvider("OLLAMA")?.baseUrl ?: OllamaProvider.DEFAULT_BASE_URL
            val bridgeUrl = runCatching { meta.getBridgeConfig()?.url }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: ClaudeBridgeProvider.DEFAULT_BRIDGE_URL
            // Codex counts as available when its saved config is active, even if the OAuth probe
            // fails. A config read error counts as inactive.
            val codexActive = runCatching { meta.getCodexConfig()?.active == true }.getOrDefault(false)
            listOf(
                source("PERSONAL", "OLLAMA", "Ollama", OllamaProvider.isAvailable(ollamaUrl)),
                source("PERSONAL", "CLAUDE_CODE", "Claude Code", ClaudeCodeProvider.isAvailable()),
                source("BRIDGE", "CLAUDE_CODE", "Claude Code Bridge", ClaudeBridgeProvider.isAvailable(bridgeUrl)),
                source("CODEX", "CODEX", "Codex (ChatGPT)", codexActive || ChatGptOAuthProvider.isAvailable()),
            )
        }
        call.respond(ApiResponse.success(LlmSourcesResponse(sources = sources)))
    }

    private fun source(source: String, provider: String, label: String, available: Boolean): LlmSourceInfo {
        // requiredTier is set only when the check refuses the provider, so null means the current
        // tier already allows it. Both Claude Code sources share the CLAUDE_CODE check.
        val check = TierLimits.checkCloudKeyProvider(provider)
        return LlmSourceInfo(
            source = source,
            provider = provider,
            label = label,
            available = available,
            requiredTier = if (check.allowed) null else check.requiredTier,
        )
    }
}
