/*
 * Keeps a fixed, in-memory list of model entries and answers lookups against it: the whole list,
 * the entries of one provider, that provider's recommended entry, and a classification of any
 * model ID. Provider matching ignores case, but model IDs must match exactly. The list is built
 * once and never changed, so every caller reads the same entries. List order matters: the
 * recommended lookup and the exact-ID lookup both return the first match found.
 */
package io.soltemex.server.service

import io.soltemex.platform.model.ModelInfo
import io.soltemex.platform.model.ModelTier

/**
 * Static catalog of known models per provider, with tier and token limits.
 */
object ModelCatalogService {

    /**
     * Entry order decides which model counts as a provider's recommended one. For ANTHROPIC,
     * claude-sonnet-4-6 comes before the legacy claude-sonnet-4-20250514, so it is the one chosen.
     * Tiers are plain strings, so a misspelled tier is never matched by the "RECOMMENDED" lookup.
     * Only some entries carry a tierWarning.
     */
    private val catalog: List<ModelInfo> = listOf(
        // --- OpenAI ---
        ModelInfo("gpt-4o-mini", "GPT-4o Mini", "OPENAI", "RECOMMENDED", contextWindow = 128000, maxOutput = 16384),
        ModelInfo("gpt-4o", "GPT-4o", "OPENAI", "HIGH_PERF", tierWarning = ModelTier.HIGH_PERF.warning, contextWindow = 128000, maxOutput = 16384),
        ModelInfo("o1", "o1", "OPENAI", "PREMIUM", tierWarning = ModelTier.PREMIUM.warning, contextWindow = 200000, maxOutput = 100000),
        ModelInfo("gpt-3.5-turbo", "GPT-3.5 Turbo", "OPENAI", "BUDGET", tierWarning = ModelTier.BUDGET.warning, contextWindow = 16385, maxOutput = 4096),

        // --- Anthropic ---
        ModelInfo("claude-sonnet-4-6", "Claude Sonnet 4.6", "ANTHROPIC", "RECOMMENDED", contextWindow = 200000, maxOutput = 16384),
        ModelInfo("claude-opus-4-7", "Claude Opus 4.7", "ANTHROPIC", "PREMIUM", tierWarning = ModelTier.PREMIUM.warning, contextWindow = 200000, maxOutput = 16384),
        ModelInfo("claude-haiku-4-5-20251001", "Claude Haiku 4.5", "ANTHROPIC", "BUDGET", contextWindow = 200000, maxOutput = 8192),
        ModelInfo("claude-sonnet-4-20250514", "Claude Sonnet 4 (legacy)", "ANTHROPIC", "RECOMMENDED", contextWindow = 200000, maxOutput = 16384),
        ModelInfo("claude-opus-4-20250514", "Claude Opus 4 (legacy)", "ANTHROPIC", "PREMIUM", tierWarning = ModelTier.PREMIUM.warning, contextWindow = 200000, maxOutput = 16384),
        ModelInfo("claude-3-5-haiku-20241022", "Claude 3.5 Haiku (legacy)", "ANTHROPIC", "BUDGET", tierWarning = ModelTier.BUDGET.warning, contextWindow = 200000, maxOutput = 8192),

        // --- Google ---
        ModelInfo("gemini-3.5-flash-lite", "Gemini 3.5 Flash-Lite (기본)", "GEMINI", "RECOMMENDED", contextWindow = 1000000, maxOutput = 65536),

        // --- DeepSeek ---
        ModelInfo("deepseek-chat", "DeepSeek V3", "DEEPSEEK", "RECOMMENDED", contextWindow = 64000, maxOutput = 8192),
        ModelInfo("deepseek-flash", "DeepSeek Flash", "DEEPSEEK", "BUDGET", contextWindow = 64000, maxOutput = 8192),
        ModelInfo("deepseek-reasoner", "DeepSeek R1", "DEEPSEEK", "PREMIUM", tierWarning = ModelTier.PREMIUM.warning, contextWindow = 64000, maxOutput = 8192),

        // --- Claude Code CLI ---
        ModelInfo("sonnet", "Claude Sonnet", "CLAUDE_CODE", "RECOMMENDED", contextWindow = 200000, maxOutput = 16384),
        ModelInfo("opus", "Claude Opus", "CLAUDE_CODE", "PREMIUM", tierWarning = ModelTier.PREMIUM.warning, contextWindow = 200000, maxOutput = 16384),
        ModelInfo("haiku", "Claude Haiku", "CLAUDE_CODE", "BUDGET", tierWarning = ModelTier.BUDGET.warning, contextWindow = 200000, maxOutput = 8192),

        // --- Codex CLI (OpenAI) ---
        ModelInfo("gpt-5.4", "GPT-5.4", "CODEX", "HIGH_PERF", contextWindow = 1000000, maxOutput = 100000),
        ModelInfo("gpt-5.4-mini", "GPT-5.4 Mini", "CODEX", "RECOMMENDED", contextWindow = 1000000, maxOutput = 100000),
        ModelInfo("o3", "o3", "CODEX", "PREMIUM", tierWarning = ModelTier.PREMIUM.warning, contextWindow = 200000, maxOutput = 100000),
        ModelInfo("o4-mini", "o4 Mini", "CODEX", "HIGH_PERF", contextWindow = 200000, maxOutput = 100000),
        ModelInfo("gpt-4.1", "GPT-4.1", "CODEX", "HIGH_PERF", contextWindow = 1047576, maxOutput = 32768),
        ModelInfo("gpt-4.1-mini", "GPT-4.1 Mini", "CODEX", "BUDGET", contextWindow = 1047576, maxOutput = 32768),
        ModelInfo("gpt-4.1-nano", "GPT-4.1 Nano", "CODEX", "BUDGET", tierWarning = ModelTier.BUDGET.warning, contextWindow = 1047576, maxOutput = 32768),

        // --- Qwen ---
        ModelInfo("qwen3.7-flash", "Qwen 3.7 Flash", "QWEN", "RECOMMENDED", contextWindow = 131072, maxOutput = 8192),
        ModelInfo("qwen3.8-flash", "Qwen 3.8 Flash", "QWEN", "HIGH_PERF", contextWindow = 131072, maxOutput = 8192),

        // --- Mistral ---
        ModelInfo("mistral-small-latest", "Mistral Small 4", "MISTRAL", "RECOMMENDED", contextWindow = 32000, maxOutput = 8192)
    )

    /** Returns the whole catalog. */
    fun getAllModels(): List<ModelInfo> = catalog

    /** Models of the given provider (provider name compared case-insensitively). */
    fun getModelsByProvider(provider: String): List<ModelInfo> =
        catalog.filter { it.provider.equals(provider, ignoreCase = true) }

    /** First RECOMMENDED model of the given provider, or null. */
    fun getRecommendedModel(provider: String): ModelInfo? =
        catalog.find { it.provider.equals(provider, ignoreCase = true) && it.tier == "RECOMMENDED" }

    /**
     * Looks up a model ID in the catalog; unknown IDs get a provider guessed from their prefix,
     * tier "UNKNOWN" and a warning pointing to that provider's recommended model, if any.
     */
    fun classifyModel(modelId: String): ModelInfo {
        // 1) exact match in the catalog
        val exact = catalog.find { it.id == modelId }
        // The exact match is case-sensitive, so "GPT-4o" misses here and goes on to the prefix
        // guess. A catalog hit is returned with its own provider, tier, warning and token limits.
        if (exact != null) return exact

        // 2) guess the provider from the ID prefix
        val family = when {
            // Branches are tried top to bottom, and the prefixes do not overlap. "o1-preview" maps
            // to OPENAI. "gpt-5.4-turbo" also maps to OPENAI, even though the catalog lists
            // gpt-5.4 under CODEX.
            modelId.startsWith("gpt-") || modelId.startsWith("o1") -> "OPENAI"
            // Only IDs with the hyphenated "claude-" prefix land here. Bare CLI names such as
            // "sonnet" either match the catalog exactly or fall through to UNKNOWN.
            modelId.startsWith("claude-") -> "ANTHROPIC"
            modelId.startsWith("gemini-") -> "GEMINI"
            // No branch covers QWEN, MISTRAL, CLAUDE_CODE or CODEX. An ID such as "qwen3.9-flash"
            // therefore gets the family "UNKNOWN".
            modelId.startsWith("deepseek-") -> "DEEPSEEK"
            else -> "UNKNOWN"
        }
        // No catalog entry has the provider "UNKNOWN", so rec is null for unguessed families and
        // the warning is just "Unrecognized model.". For example, "claude-foo" resolves to
        // ANTHROPIC, and rec is claude-sonnet-4-6. The entry built below sets no contextWindow or
        // maxOutput, so those take whatever defaults ModelInfo declares.
        val rec = getRecommendedModel(family)
        return ModelInfo(
            id = modelId,
            name = modelId,
            provider = family,
            tier = "UNKNOWN",
            tierWarning = if (rec != null) "Unrecognized model. Would you like to use the recommended model (${rec.id})?" else "Unrecognized model."
        )
    }
}
