/*
 * Holds the fixed list of selectable models with their provider, tier label, optional performance
 * warning and token limits, and answers lookups against it. getModelsByProvider and
 * getRecommendedByProvider filter the list with a case-insensitive provider match. resolveModel
 * looks up an exact id and, on a miss, builds a placeholder entry instead of failing. That
 * placeholder's provider is guessed from the id prefix, and its warning names that provider's
 * recommended model when one exists. List order matters, because the recommended lookup returns
 * the first matching entry.
 */
package io.soltemex.server.service

import io.soltemex.platform.model.ModelInfo
import io.soltemex.platform.model.PerformanceTier

/**
 * ★ ModelCatalog — 지원 모델 데이터 소스
 *
 * 모든 provider의 선택 가능 모델 + 성능 경고를 중앙 관리.
 */
object ModelCatalog {

    /**
     * Tier is a plain string, and performanceWarning is set per entry independently of it: for
     * example, "deepseek-flash" and "gpt-4.1-mini" are BUDGET with no warning, while
     * "gpt-3.5-turbo" is BUDGET with one. Within each provider, the current RECOMMENDED entry
     * appears before any legacy RECOMMENDED entry, which decides what getRecommendedByProvider
     * returns. Ids are matched exactly and case-sensitively by resolveModel, so short ids such as
     * "sonnet" or "o3" resolve only under their listed provider.
     */
    val MODELS: List<ModelInfo> = listOf(
        // ── OpenAI ───────────────────────────────────────────────
        ModelInfo(
            id = "gpt-4o-mini",
            displayName = "GPT-4o Mini",
            provider = "OPENAI",
            tier = "RECOMMENDED",
            maxContextTokens = 128_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "gpt-4o",
            displayName = "GPT-4o",
            provider = "OPENAI",
            tier = "HIGH_PERF",
            performanceWarning = PerformanceTier.HIGH_PERF.warning,
            maxContextTokens = 128_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "o1",
            displayName = "o1",
            provider = "OPENAI",
            tier = "PREMIUM",
            performanceWarning = PerformanceTier.PREMIUM.warning,
            maxContextTokens = 200_000,
            maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "gpt-3.5-turbo",
            displayName = "GPT-3.5 Turbo",
            provider = "OPENAI",
            tier = "BUDGET",
            performanceWarning = PerformanceTier.BUDGET.warning,
            maxContextTokens = 16_385,
            maxOutputTokens = 4_096
        ),

        // ── Anthropic (API key) ──────────────────────────────────
        ModelInfo(
            id = "claude-sonnet-4-6",
            displayName = "Claude Sonnet 4.6",
            provider = "ANTHROPIC",
            tier = "RECOMMENDED",
            maxContextTokens = 200_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-opus-4-7",
            displayName = "Claude Opus 4.7",
            provider = "ANTHROPIC",
            tier = "PREMIUM",
            performanceWarning = PerformanceTier.PREMIUM.warning,
            maxContextTokens = 200_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-haiku-4-5-20251001",
            displayName = "Claude Haiku 4.5",
            provider = "ANTHROPIC",
            tier = "BUDGET",
            maxContextTokens = 200_000,
            maxOutputTokens = 8_192
        ),
        // Legacy Anthropic models
        ModelInfo(
            id = "claude-sonnet-4-20250514",
            displayName = "Claude Sonnet 4 (legacy)",
            provider = "ANTHROPIC",
            tier = "RECOMMENDED",
            maxContextTokens = 200_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-opus-4-20250514",
            displayName = "Claude Opus 4 (legacy)",
            provider = "ANTHROPIC",
            tier = "PREMIUM",
            performanceWarning = PerformanceTier.PREMIUM.warning,
            maxContextTokens = 200_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "claude-3-5-haiku-20241022",
            displayName = "Claude 3.5 Haiku (legacy)",
            provider = "ANTHROPIC",
            tier = "BUDGET",
            performanceWarning = PerformanceTier.BUDGET.warning,
            maxContextTokens = 200_000,
            maxOutputTokens = 8_192
        ),

        // ── Google (Gemini) — 기본 추천 (3.5 Flash-Lite) ─────────
        ModelInfo(
            id = "gemini-3.5-flash-lite",
            displayName = "Gemini 3.5 Flash-Lite (기본)",
            provider = "GOOGLE",
            tier = "RECOMMENDED",
            maxContextTokens = 1_000_000,
            maxOutputTokens = 65_536
        ),

        // ── DeepSeek ─────────────────────────────────────────────
        ModelInfo(
            id = "deepseek-chat",
            displayName = "DeepSeek V3",
            provider = "DEEPSEEK",
            tier = "RECOMMENDED",
            maxContextTokens = 64_000,
            maxOutputTokens = 8_192
        ),
        ModelInfo(
            id = "deepseek-flash",
            displayName = "DeepSeek Flash",
            provider = "DEEPSEEK",
            tier = "BUDGET",
            maxContextTokens = 64_000,
            maxOutputTokens = 8_192
        ),
        ModelInfo(
            id = "deepseek-reasoner",
            displayName = "DeepSeek R1",
            provider = "DEEPSEEK",
            tier = "PREMIUM",
            performanceWarning = PerformanceTier.PREMIUM.warning,
            maxContextTokens = 64_000,
            maxOutputTokens = 8_192
        ),

        // ── Claude Code CLI (local CLI subscription) ─────────────
        ModelInfo(
            id = "sonnet",
            displayName = "Claude Sonnet",
            provider = "CLAUDE_CODE",
            tier = "RECOMMENDED",
            maxContextTokens = 200_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "opus",
            displayName = "Claude Opus",
            provider = "CLAUDE_CODE",
            tier = "PREMIUM",
            performanceWarning = PerformanceTier.PREMIUM.warning,
            maxContextTokens = 200_000,
            maxOutputTokens = 16_384
        ),
        ModelInfo(
            id = "haiku",
            displayName = "Claude Haiku",
            provider = "CLAUDE_CODE",
            tier = "BUDGET",
            performanceWarning = PerformanceTier.BUDGET.warning,
            maxContextTokens = 200_000,
            maxOutputTokens = 8_192
        ),

        // ── Codex CLI (OpenAI Codex CLI subscription) ────────────
        ModelInfo(
            id = "gpt-5.4",
            displayName = "GPT-5.4",
            provider = "CODEX",
            tier = "HIGH_PERF",
            maxContextTokens = 1_000_000,
            maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "gpt-5.4-mini",
            displayName = "GPT-5.4 Mini",
            provider = "CODEX",
            tier = "RECOMMENDED",
            maxContextTokens = 1_000_000,
            maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "o3",
            displayName = "o3",
            provider = "CODEX",
            tier = "PREMIUM",
            performanceWarning = PerformanceTier.PREMIUM.warning,
            maxContextTokens = 200_000,
            maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "o4-mini",
            displayName = "o4 Mini",
            provider = "CODEX",
            tier = "HIGH_PERF",
            maxContextTokens = 200_000,
            maxOutputTokens = 100_000
        ),
        ModelInfo(
            id = "gpt-4.1",
            displayName = "GPT-4.1",
            provider = "CODEX",
            tier = "HIGH_PERF",
            maxContextTokens = 1_047_576,
            maxOutputTokens = 32_768
        ),
        ModelInfo(
            id = "gpt-4.1-mini",
            displayName = "GPT-4.1 Mini",
            provider = "CODEX",
            tier = "BUDGET",
            maxContextTokens = 1_047_576,
            maxOutputTokens = 32_768
        ),
        ModelInfo(
            id = "gpt-4.1-nano",
            displayName = "GPT-4.1 Nano",
            provider = "CODEX",
            tier = "BUDGET",
            performanceWarning = PerformanceTier.BUDGET.warning,
            maxContextTokens = 1_047_576,
            maxOutputTokens = 32_768
        ),

        // ── Qwen (Alibaba DashScope) ─────────────────────────────
        ModelInfo(
            id = "qwen3.7-flash",
            displayName = "Qwen 3.7 Flash",
            provider = "QWEN",
            tier = "RECOMMENDED",
            maxContextTokens = 131_072,
            maxOutputTokens = 8_192
        ),
        ModelInfo(
            id = "qwen3.8-flash",
            displayName = "Qwen 3.8 Flash",
            provider = "QWEN",
            tier = "HIGH_PERF",
            maxContextTokens = 131_072,
            maxOutputTokens = 8_192
        ),

        // ── Mistral (api.mistral.ai) ─────────────────────────────
        ModelInfo(
            id = "mistral-small-latest",
            displayName = "Mistral Small 4",
            provider = "MISTRAL",
            tier = "RECOMMENDED",
            maxContextTokens = 32_000,
            maxOutputTokens = 8_192
        ),
    )

    /**
     * Provider matching ignores case, so "codex" and "CODEX" return the same seven entries in list
     * order; an unknown provider gives an empty list.
     */
    fun getModelsByProvider(provider: String): List<ModelInfo> {
        return MODELS.filter { it.provider.equals(provider, ignoreCase = true) }
    }

    fun getRecommendedByProvider(provider: String): ModelInfo? {
        // Returns the first RECOMMENDED entry in list order, e.g. "anthropic" gives
        // "claude-sonnet-4-6" rather than the later legacy Sonnet entry; providers with no
        // RECOMMENDED entry give null.
        return MODELS.find {
            it.provider.equals(provider, ignoreCase = true) && it.tier == "RECOMMENDED"
        }
    }

    /**
     * 모델 ID로 ModelInfo를 조회.
     * 카탈로그에 없는 모델이면 ID 접두어로 제공자를 추정해 경고와 함께 반환.
     *
     * @return 조회되거나 새로 만든 ModelInfo
     */
    fun resolveModel(id: String): ModelInfo {
        // An exact id hit returns the shared catalog instance, so callers get the listed tier,
        // warning and limits.
        val found = MODELS.find { it.id == id }
        if (found != null) return found

        // 카탈로그에 없는 모델 → 제공자 판별 + 경고 반환 (예외 없음)
        val provider = when {
            // Prefixes are tried in order, and any unlisted "gpt-" id maps to OPENAI even when
            // similar ids are listed under CODEX. For example, "o1-mini" maps to OPENAI, while
            // "o3-pro" matches no prefix and becomes UNKNOWN.
            id.startsWith("gpt-") || id.startsWith("o1") -> "OPENAI"
            id.startsWith("claude-") -> "ANTHROPIC"
            id.startsWith("gemini-") -> "GOOGLE"
            id.startsWith("deepseek-") -> "DEEPSEEK"
            else -> "UNKNOWN"
        }
        // For OPENAI this finds "gpt-4o-mini"; for UNKNOWN no entry has that provider, so the
        // result is null.
        val recommended = getRecommendedByProvider(provider)
        // The warning names a recommended id only when the guessed provider has one, e.g. "gpt-9"
        // mentions gpt-4o-mini, while "llama-3" gets just "Unrecognized model.".
        val warning = if (recommended != null) {
            "Unrecognized model. Would you like to use the recommended model (${recommended.id})?"
        } else {
            "Unrecognized model."
        }

        // The placeholder is built on every miss and never added to MODELS. Its tier "UNKNOWN"
        // matches no catalog entry, and its token limits are left to ModelInfo's defaults.
        return ModelInfo(
            id = id,
            displayName = id,
            provider = provider,
            tier = "UNKNOWN",
            performanceWarning = warning
        )
    }
}
