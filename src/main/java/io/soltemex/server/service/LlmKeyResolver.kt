/*
 * Picks which LLM credentials and models a request should use by walking a fixed priority chain:
 * the admin-wide system config, the user's explicit choice, a shared project key, the user's
 * personal config, the desktop credit gateway, a registered bridge and an environment proxy key.
 * It then turns the chosen config into a concrete provider client. resolveInOrder builds one
 * candidate per level and passes it through acceptConfig, so the first candidate that both exists
 * and passes the caller's filter wins. Stored keys are encrypted and go through decryptSafe, which
 * turns any decryption failure into null, so an unreadable key just skips its level.
 * createProvider first applies the plan gate, then settles a model through defaultModelForProvider
 * and enforceProviderModelMatch, then dispatches on the uppercased provider name. The proxy key is
 * read from the environment once, when the object is first used; every other input is looked up
 * from the store or registry on each call.
 */
package io.soltemex.server.service

import io.soltemex.execution.ErrorCategory
import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.CascadeLlmProvider
import io.soltemex.execution.impl.ChatGptOAuthProvider
import io.soltemex.execution.impl.ClaudeBridgeProvider
import io.soltemex.execution.impl.ClaudeCodeProvider
import io.soltemex.execution.impl.CodexBridgeProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmProviderException
import io.soltemex.execution.impl.OllamaProvider
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.platform.crypto.AesEncryption
import io.soltemex.platform.store.PlatformStore
import io.soltemex.server.config.PlanTier
import io.soltemex.server.config.isDesktop
import io.soltemex.server.policy.LimitChecker
import io.soltemex.server.registry.SoltemexRegistry
import kotlinx.serialization.json.JsonPrimitive

/**
 * LlmKeyResolver - 계층적 LLM 키 해석기
 *
 * 우선순위 체인:
 *   0. SYSTEM       — 서버 관리자 보유 키 + applyToAll=true
 *   1. USER choice  — user_llm_config.active_source 명시적 선택
 *   2. PROJECT      — project share_key_with_members
 *   3. PERSONAL     — user_llm_config
 *   4. SOLTEMEX        — 계정 연결된 데스크톱 (Credit)
 *   5. BRIDGE_AUTO  — 서버에 bridge 등록됨
 *   6. GEMINI_PROXY — 환경변수 GEMINI_PROXY_KEY
 *   위 모두 실패 → null
 */
object LlmKeyResolver {

    /** SOLTEMEX (Credit) 소스 식별자 — 게이트웨이 경유 */
    const val SOLTEMEX = "SOLTEMEX"

    /** Credit 모드에서 사용할 게이트웨이 모델 */
    private const val SOLTEMEX_MODEL = "qwen3.7-flash"

    // 환경변수에서 프록시 키 한 번만 읽음 (null이면 GEMINI_PROXY 비활성)
    private val geminiProxyKey: String? = System.getenv("GEMINI_PROXY_KEY")?.takeIf { it.isNotBlank() }

    /**
     * 계층적 LLM 설정 해석
     *
     * @param projectId 프로젝트 ID (없으면 PROJECT 단계 건너뜀)
     * @param userId    사용자 ID (없으면 PERSONAL 단계 건너뜀)
     * @param store     플랫폼 스토어
     * @return 해석된 LLM 설정, 또는 null (모두 실패)
     */
    fun resolve(projectId: Long?, userId: Long?, store: PlatformStore): ResolvedLlmConfig? =
        resolveInOrder(projectId, userId, store) { it.source != SOLTEMEX }   // SOLTEMEX 제외

    /**
     * Off desktop every config passes. On desktop below T1, only the SOLTEMEX source or an OLLAMA
     * provider, compared case-insensitively, is allowed.
     */
    fun allowedOnPlan(config: ResolvedLlmConfig): Boolean =
        !isDesktop() || PlanTier.current().atLeast(PlanTier.T1) ||
        config.source == SOLTEMEX ||
        config.provider?.uppercase() == "OLLAMA"

    /**
     * SOLTEMEX 설정 — 데스크톱에서 계정이 연결된 경우에만.
     */
    private fun soltemexConfig(): ResolvedLlmConfig? {
        // SOLTEMEX resolves only on desktop with a linked account. Its empty apiKey is not used for
        // auth: the SOLTEMEX branch of createProvider fetches an account token on every request.
        if (!isDesktop() || !AccountSession.isLinked(SoltemexRegistry.metaStore)) return null
        // The base URL comes from the account session at resolve time, and the governor and
        // generator roles both use the fixed gateway model; no embedding model is offered.
        return ResolvedLlmConfig(
            source = SOLTEMEX,
            provider = SOLTEMEX,
            baseUrl = AccountSession.getRelayBaseUrl(),
            apiKey = "",                              // 데스크톱: 사용자 보유 키 불필요
            governorModel = SOLTEMEX_MODEL,
            generatorModel = SOLTEMEX_MODEL,
            embeddingModel = null,
        )
    }

    /**
     * Walks levels 0 to 6 in order and returns the first candidate for which accept returns true.
     * A candidate rejected by accept does not stop the walk; the next level is tried. Levels 0, 1,
     * 2, 3 and 5 each sit in their own try block with an empty catch, so a store error or any
     * other exception at one level only skips that level.
     */
    private fun resolveInOrder(
        projectId: Long?,
        userId: Long?,
        store: PlatformStore,
        accept: (ResolvedLlmConfig) -> Boolean,
    ): ResolvedLlmConfig? {
        // ─── Level 0: 시스템 LLM (applyToAll=true) ─────────────────────────
        try {
            val sysConfig = store.getSystemLlmConfig()
            val sysEnc = sysConfig?.llmApiKeyEnc
            // The provider is uppercased, so a stored "ollama" or "Ollama" both count as keyless.
            val sysProvider = sysConfig?.llmProvider?.uppercase()
            val sysNoKeyNeeded = sysProvider in setOf("OLLAMA")
            // The system level applies only when applyToAll is set and either the provider is
            // keyless or an encrypted key is stored. A system config without applyToAll falls
            // through here, though an explicit SYSTEM choice at level 1 can still pick it up.
            if (sysConfig != null && sysConfig.applyToAll && (sysNoKeyNeeded || !sysEnc.isNullOrBlank())) {
                val sysDecryptedKey = when {
                    sysNoKeyNeeded -> ""
                    sysEnc.isNullOrBlank() -> null
                    else -> decryptSafe(sysEnc)
                }
                // A key that fails to decrypt yields null, so the system level is skipped rather
                // than used with an empty key; keyless providers get an empty string instead.
                if (sysDecryptedKey != null || sysNoKeyNeeded) {
                    acceptConfig(accept, ResolvedLlmConfig(
                        source = "SYSTEM",
                        provider = sysConfig.llmProvider,
                        baseUrl = sysConfig.llmBaseUrl,
                        apiKey = sysDecryptedKey ?: "",
                        governorModel = sysConfig.governorModel,
                        generatorModel = sysConfig.generatorModel,
                        embeddingModel = sysConfig.embeddingModel,
                    ))?.let { return it }
                }
            }
        } catch (_: Exception) {}

        // ─── Level 1: User-explicit choice ──────────────
        if (userId != null) {
            try {
                val userConfig = store.getUserLlmConfig(userId)
                // activeSource is uppercased before dispatch; a missing user config or a null
                // activeSource leaves explicit null, and this level is skipped.
                val explicit = userConfig?.activeSource?.uppercase()
                if (explicit != null) {
                    // If the chosen source is empty, cannot be decrypted or is an unrecognized
                    // name, resolveBySource returns null and the walk continues to the project
                    // level instead of failing.
                    acceptConfig(accept, resolveBySource(explicit, projectId, userId, store))
                        ?.let { return it }
                }
            } catch (_: Exception) {}
        }

        // ─── Level 2: Project key (share_key_with_members=true) ───────────────
        if (projectId != null) {
            try {
                val policy = store.getPolicy(projectId)
                val projEnc = policy?.llmApiKeyEnc
                // The project key is used only when the policy opts into sharing. Unlike the
                // system and personal levels, there is no keyless-provider case here, so a project
                // set to a keyless provider with no stored key never resolves at this level.
                if (policy != null && policy.shareKeyWithMembers) {
                    if (!projEnc.isNullOrBlank()) {
                        val key = decryptSafe(projEnc)
                        // A corrupt project key makes decryptSafe return null, and the walk moves
                        // on to the personal level.
                        if (key != null) {
                            acceptConfig(accept, ResolvedLlmConfig(
                                source = "PROJECT",
                                provider = policy.llmProvider,
                                baseUrl = policy.llmBaseUrl,
                                apiKey = key,
                                governorModel = policy.governorModel,
                                generatorModel = policy.generatorModel,
                                embeddingModel = policy.embeddingModel,
                            ))?.let { return it }
                        }
                    }
                }
            } catch (_: Exception) {}
        }

        // ─── Level 3: Personal — 계정 LLM 설정 ─────────────────────
        if (userId != null) {
            try {
                // Re-reads the user config already fetched at level 1, because that read lives in
                // a separate try block.
                val userConfig = store.getUserLlmConfig(userId)
                if (userConfig != null) {
                    val prov = userConfig.llmProvider?.uppercase()
                    // Keyless providers get an empty apiKey without reading llmApiKeyEnc; e.g. a
                    // stored provider "codex" uppercases to CODEX and resolves even with no key
                    // saved.
                    val noKeyNeeded = prov in setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX", "OLLAMA")
                    val apiKey: String? = if (noKeyNeeded) "" else {
                        val userEnc = userConfig.llmApiKeyEnc
                        if (userEnc.isNullOrBlank()) null else decryptSafe(userEnc)
                    }
                    // A null apiKey here means a keyed provider with no stored key or with a key
                    // that failed to decrypt, so the personal level is skipped.
                    if (apiKey != null) {
                        acceptConfig(accept, ResolvedLlmConfig(
                            source = "PERSONAL",
                            provider = userConfig.llmProvider,
                            baseUrl = userConfig.llmBaseUrl,
                            apiKey = apiKey,
                            governorModel = userConfig.governorModel,
                            generatorModel = userConfig.generatorModel,
                            embeddingModel = userConfig.embeddingModel,
                        ))?.let { return it }
                    }
                }
            } catch (_: Exception) {}
        }

        // ─── Level 4: SOLTEMEX (Credit) — 게이트웨이 경유 ──────
        acceptConfig(accept, soltemexConfig())?.let { return it }

        // ─── Level 5: Bridge auto — 서버에 bridge 등록됨 ─────────────────────
        try {
            // Unlike the user and project levels, the bridge config comes from the registry's
            // metaStore, not from the store parameter.
            val bridgeCfg = SoltemexRegistry.metaStore.getBridgeConfig()
            if (bridgeCfg != null && bridgeCfg.active) {
                // An active bridge is presented as a CLAUDE_CODE provider, with the bridge URL as
                // base URL and fixed models; createProvider later routes that provider name to
                // createClaudeProvider.
                acceptConfig(accept, ResolvedLlmConfig(
                    source = "BRIDGE_AUTO",
                    provider = "CLAUDE_CODE",
                    baseUrl = bridgeCfg.url,
                    apiKey = "",
                    governorModel = "sonnet",
                    generatorModel = "sonnet",
                    embeddingModel = null,
                ))?.let { return it }
            }
        } catch (_: Exception) {}

        // ─── Level 6: 내장 Gemini 키 — 환경변수 주입 ───────
        val proxyKey = geminiProxyKey
        // geminiProxyKey is null when the variable was unset or blank, and in that case the chain
        // ends with null.
        if (proxyKey != null) {
            acceptConfig(accept, ResolvedLlmConfig(
                source = "GEMINI_PROXY",
                provider = "GOOGLE",
                baseUrl = null,
                apiKey = proxyKey,
                governorModel = "gemini-3.5-flash-lite",
                generatorModel = "gemini-3.5-flash-lite",
                embeddingModel = null,
            ))?.let { return it }
        }

        // 위 모두 실패 → 설정 없음
        return null
    }

    /**
     * ResolvedLlmConfig로부터 LlmProvider 인스턴스 생성
     */
    fun createProvider(
        config: ResolvedLlmConfig,
        modelOverride: String? = null,
        userId: Long? = null,
        creditSessionId: String? = null,
    ): LlmProvider {
        // The plan gate: a config the plan doesn't allow is refused with the plan's tier message.
        if (!allowedOnPlan(config)) LimitChecker.checkLlmProvider(config.provider.orEmpty()).let {
            // The thrown exception takes its code and message from LimitChecker's result, with
            // PERMISSION_DENIED as the category; a null provider is checked as an empty string.
            throw LlmProviderException(ErrorCategory.PERMISSION_DENIED, it.code, it.message)
        }
        // Model precedence: explicit override first, then the config's governor model, then the
        // provider default. generatorModel is not consulted here.
        val rawModel = modelOverride
            ?: config.governorModel
            ?: defaultModelForProvider(config.provider, config.baseUrl)

        // Model-Provider validation
        val model = enforceProviderModelMatch(rawModel, config.provider, config.baseUrl)

        // Dispatch uses the uppercased provider, so casing in stored configs does not matter; a
        // null provider falls to the else branch.
        return when (config.provider?.uppercase()) {
            "OPENAI" -> OpenAIProvider.fromEnv(
                model = model,
                apiKey = config.apiKey,
                baseUrl = config.baseUrl,
            )

            "ANTHROPIC" -> AnthropicProvider.fromEnv(
                model = model,
                apiKey = config.apiKey,
                baseUrl = config.baseUrl,
            )

            "GOOGLE", "GEMINI" -> createGeminiProvider(model, config)

            "CODEX" -> {
                // CODEX picks its client in three steps: a bridge built from metaStore config,
                // else an OAuth client from the same store, else a default bridge client built
                // from the model alone. The also blocks only log which step was taken.
                val primary: LlmProvider = CodexBridgeProvider.fromConfig(SoltemexRegistry.metaStore)
                    ?.also { println("[LLM-KEY-RESOLVER] CODEX → CodexBridgeProvider (app-server, config active)") }
                    ?: ChatGptOAuthProvider.fromConfig(SoltemexRegistry.metaStore)
                        ?.also { println("[LLM-KEY-RESOLVER] CODEX → ChatGptOAuthProvider (direct HTTP fallback)") }
                    ?: run {
                        println("[LLM-KEY-RESOLVER] CODEX → CodexBridgeProvider (default, no config)")
                        CodexBridgeProvider(model)
                    }

                // Gemini fallback 키가 있으면 cascade
                val geminiKey = findGeminiFallbackKey(userId)
                // When a Gemini key is found, the CODEX client becomes the first member of a
                // CascadeLlmProvider, with a fixed-model Gemini client as the second; otherwise
                // the primary client is returned alone.
                if (geminiKey != null) {
                    // The fallback always uses the fixed flash-lite model and the public endpoint,
                    // whatever model or base URL the CODEX config carries.
                    val fallback = GeminiProvider.fromConfig(
                        model = "gemini-3.5-flash-lite",
                        apiKey = geminiKey,
                        baseUrl = "https://generativelanguage.googleapis.com/v1beta",
                    )
                    println("[LLM-KEY-RESOLVER] CODEX cascade: primary=ChatGPT → fallback=gemini-3.5-flash-lite")
                    CascadeLlmProvider(primary, fallback)
                } else {
                    primary
                }
            }

            "CLAUDE_CODE", "CLAUDE_BRIDGE" -> createClaudeProvider(model)

            "DEEPSEEK" -> OpenAIProvider.fromEnv(
                model = model,
                apiKey = config.apiKey,
                baseUrl = config.baseUrl ?: "https://api.deepseek.com",
            )

            "QWEN" -> {
                val qwenBase = config.baseUrl ?: "https://dashscope-intl.aliyuncs.com/compatible-mode/v1"
                // Extra headers are added only when an explicit base URL contains "openrouter".
                // With a null base URL, the default endpoint is used and no headers are sent.
                val qwenExtraHeaders = if ((config.baseUrl ?: "").contains("openrouter"))
                    mapOf("HTTP-Referer" to "https://app.example", "X-Title" to "example-app")
                else emptyMap<String, String>()
                OpenAIProvider.fromEnv(
                    model = model,
                    apiKey = config.apiKey,
                    baseUrl = qwenBase,
                    headers = qwenExtraHeaders,
                    // Qwen3 thinking 모드(enable_thinking) 기본 off
                    extraBody = mapOf("enable_thinking" to JsonPrimitive(false)),
                )
            }

            "OLLAMA" -> OllamaProvider.fromEnv(
                model = model,
                baseUrl = config.baseUrl,
            )

            // Credit 모드 — 게이트웨이 경유
            // URL/모델은 config에서 받음.
            SOLTEMEX -> OpenAIProvider.fromEnv(
                model = model,
                apiKey = "",                                    // 데스크톱: 사용자 보유 키 불필요
                baseUrl = config.baseUrl ?: AccountSession.getRelayBaseUrl(),
                extraBody = mapOf("enable_thinking" to JsonPrimitive(false)),  // Qwen3 thinking 기본 off
                tokenProvider = { AccountSession.accessToken(SoltemexRegistry.metaStore) },              // 요청마다 계정 토큰 조회
                usageRecorder = creditSessionId?.let { sid -> { usage -> SoltemexRegistry.sessionStore?.addSessionCredits(sid, usage.credits) } },  // 세션별 사용량 기록
                enabled = true,
            )

            else -> {
                // Any other provider name, including null, is treated as OpenAI-compatible and
                // uses the config's own key and base URL.
                println("[LLM-KEY-RESOLVER] Unknown provider '${config.provider}', using OpenAI as default")
                OpenAIProvider.fromEnv(
                    model = model,
                    apiKey = config.apiKey,
                    baseUrl = config.baseUrl,
                )
            }
        }
    }

    /**
     * Picks a Claude client in a fixed order: a bridge configured in metaStore, then the local CLI
     * if it is available, then a bridge at a fixed loopback address. The last step has no check,
     * so this method never returns null.
     */
    private fun createClaudeProvider(model: String): LlmProvider {
        // 1. metaStore에 등록된 브릿지
        ClaudeBridgeProvider.fromMetaStore(SoltemexRegistry.metaStore, model)
            ?.let { return it }
        // 2. 로컬 Claude Code CLI 직접 실행
        if (ClaudeCodeProvider.isAvailable()) {
            return ClaudeCodeProvider.create(model)
        }
        // 3. 최후 수단: localhost:8237 브릿지 시도
        return ClaudeBridgeProvider.create(model, bridgeUrl = "http://127.0.0.1:8237")
    }

    /**
     * 환경변수 기반 provider 조회 — 현재 항상 null 반환
     */
    fun createProviderFromEnv(model: String): LlmProvider? {
        return null
    }

    /**
     * The sentinel model gemini-auto-cascade expands into two fixed models that share the config's
     * key and base URL. It reaches here only if enforceProviderModelMatch let it pass the
     * GOOGLE/GEMINI prefix check.
     */
    private fun createGeminiProvider(model: String, config: ResolvedLlmConfig): LlmProvider {
        // gemini-auto-cascade: primary → fallback 체인
        if (model == "gemini-auto-cascade") {
            val primary = GeminiProvider.fromConfig(
                model = "gemini-3-flash-preview",
                apiKey = config.apiKey,
                baseUrl = config.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta",
            )
            val fallback = GeminiProvider.fromConfig(
                model = "gemini-3.5-flash-lite",
                apiKey = config.apiKey,
                baseUrl = config.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta",
            )
            println("[LLM-KEY-RESOLVER] Auto Cascade: gemini-3-flash-preview (primary) → gemini-3.5-flash-lite (fallback)")
            return CascadeLlmProvider(primary, fallback)
        }
        // Any other model builds a single client through fromEnv and passes the config's base URL
        // as-is, null included, whereas the cascade branch fills in a default base URL.
        return GeminiProvider.fromEnv(
            model = model,
            apiKey = config.apiKey,
            baseUrl = config.baseUrl,
        )
    }

    /**
     * Provider의 기본 모델 반환
     */
    private fun defaultModelForProvider(provider: String?, baseUrl: String? = null): String {
        // A null provider goes straight to the nano model without consulting the registry.
        val key = provider?.uppercase() ?: return "gpt-5.4-nano"
        // OLLAMA and SOLTEMEX are handled locally. Every other key asks ProviderRegistry first and
        // uses the fixed table only when the registry returns null; e.g. CODEX with no registry
        // default gets "gpt-5.4".
        return when (key) {
            "OLLAMA" -> {
                val url = baseUrl ?: "http://localhost:11434"
                // For OLLAMA, autoSelectPrimaryModel is asked against the given URL or the local
                // default, and a fixed model is used when it returns null.
                OllamaProvider.autoSelectPrimaryModel(url) ?: "qwen2.5:7b"
            }
            SOLTEMEX -> SOLTEMEX_MODEL
            else -> io.soltemex.server.service.ProviderRegistry.getDefaultModel(
                key
            ) ?: when (key) {
                "CODEX"                  -> "gpt-5.4"
                "GOOGLE", "GEMINI"       -> "gemini-3.5-flash-lite"
                else                     -> "gpt-5.4-nano"
            }
        }
    }

    /**
     * Model-Provider 일치 강제
     * model prefix가 provider와 맞지 않으면 provider default model로 fallback
     */
    private fun enforceProviderModelMatch(model: String?, provider: String?, baseUrl: String? = null): String {
        // With no provider, the match cannot be checked, so the null-provider default
        // ("gpt-5.4-nano") is returned whatever model was requested.
        val providerKey = provider?.uppercase() ?: return defaultModelForProvider(provider)
        // A blank model also falls back to the provider default, and baseUrl is passed along so
        // OLLAMA can auto-select.
        if (model.isNullOrBlank()) return defaultModelForProvider(provider, baseUrl)

        // The prefix is the text before the first hyphen, lowercased: "gpt-5.4-nano" gives "gpt",
        // while "qwen3.7-flash" gives "qwen3.7".
        val modelPrefix = model.substringBefore('-').lowercase()
        val expectedPrefix = ProviderRegistry.getModelPrefixes(providerKey)
        // An empty prefix list from the registry means no check, so any model is kept for that
        // provider. Otherwise there is a second chance: with an allowed prefix "qwen",
        // "qwen3.7-flash" fails the exact-prefix test but passes startsWith, so it is kept. Only a
        // model that fails both tests is replaced.
        if (expectedPrefix.isNotEmpty() && modelPrefix !in expectedPrefix) {
            // 전체 모델명이 허용 prefix 중 하나로 시작하면 통과
            if (!expectedPrefix.any { model.lowercase().startsWith(it) }) {
                // The replacement uses the same default logic as the missing-model case, including
                // OLLAMA auto-selection, and the mismatch is logged with both names.
                val fallback = defaultModelForProvider(provider, baseUrl)
                println("[LLM-KEY-RESOLVER] model '$model' mismatches provider '$provider' — fallback to '$fallback'")
                return fallback
            }
        }
        return model
    }

    // ============================================================
    // Source-Explicit 해석 헬퍼
    // ============================================================

    /**
     * 사용자가 명시적으로 선택한 소스에서 LLM 설정을 해석.
     * 해당 소스 비어있거나 복호화 실패 시 null 반환.
     */
    private fun resolveBySource(
        source: String,
        projectId: Long?,
        userId: Long?,
        store: PlatformStore,
    ): ResolvedLlmConfig? {
        // Dispatches on the already uppercased source name. Each branch returns null rather than
        // throwing when its source is missing, inactive or undecryptable, and names outside these
        // six, such as PROJECT, also give null.
        return when (source) {
            "SYSTEM" -> {
                try {
                    // Unlike level 0, the explicit SYSTEM choice does not require applyToAll.
                    val sc = store.getSystemLlmConfig() ?: return null
                    val noKey = sc.llmProvider?.uppercase() in setOf("OLLAMA")
                    val key = if (noKey) "" else {
                        val enc = sc.llmApiKeyEnc
                        // These return-null statements exit resolveBySource itself, not just the
                        // if block.
                        if (enc.isNullOrBlank()) return null
                        decryptSafe(enc) ?: return null
                    }
                    ResolvedLlmConfig("SYSTEM", sc.llmProvider, sc.llmBaseUrl,
                        key, sc.governorModel, sc.generatorModel, sc.embeddingModel)
                } catch (_: Exception) { null }
            }
            "CODEX" -> {
                // CODEX는 OAuth 기반 — baseUrl/apiKey 불필요
                try {
                    val cfg = SoltemexRegistry.metaStore.getCodexConfig()
                    when {
                        // An active Codex config supplies its default model for both roles.
                        // baseUrl and apiKey stay empty because createProvider builds CODEX
                        // clients from metaStore instead.
                        cfg != null && cfg.active ->
                            ResolvedLlmConfig("CODEX", "CODEX", null, "", cfg.defaultModel, cfg.defaultModel, null)
                        else ->
                            // codexConfig 없어도 OAuth 가능하면 사용
                            if (ChatGptOAuthProvider.isAvailable()) {
                                // Without an active config, OAuth availability alone is enough. An
                                // inactive config's default model is still used when present;
                                // otherwise "gpt-5.4" is used.
                                val model = cfg?.defaultModel ?: "gpt-5.4"
                                ResolvedLlmConfig("CODEX", "CODEX", null, "", model, model, null)
                            } else null
                    }
                } catch (_: Exception) { null }
            }
            // Returns the same desktop-only config as level 4, so this choice yields null off
            // desktop or when no account is linked.
            SOLTEMEX -> soltemexConfig()
            "PERSONAL" -> {
                if (userId == null) return null
                try {
                    val uc = store.getUserLlmConfig(userId) ?: return null
                    val prov = uc.llmProvider?.uppercase()
                    // Same keyless-provider rule as level 3: these four names resolve with an
                    // empty key and never read llmApiKeyEnc.
                    val noKey = prov in setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX", "OLLAMA")
                    val key = if (noKey) "" else {
                        val enc = uc.llmApiKeyEnc
                        if (enc.isNullOrBlank()) return null
                        decryptSafe(enc) ?: return null
                    }
                    ResolvedLlmConfig("PERSONAL", uc.llmProvider, uc.llmBaseUrl,
                        key, uc.governorModel, uc.generatorModel, uc.embeddingModel)
                } catch (_: Exception) { null }
            }
            "GEMINI_PROXY" -> {
                // As an explicit choice, GEMINI_PROXY uses the same environment key and fixed
                // model as level 6.
                val key = geminiProxyKey ?: return null
                ResolvedLlmConfig("GEMINI_PROXY", "GOOGLE", null, key,
                    "gemini-3.5-flash-lite", "gemini-3.5-flash-lite", null)
            }
            "BRIDGE" -> try {
                val cfg = SoltemexRegistry.metaStore.getBridgeConfig() ?: return null
                if (!cfg.active) return null
                // The explicit bridge choice is labelled BRIDGE, while the automatic level gives
                // the same shape the label BRIDGE_AUTO.
                ResolvedLlmConfig("BRIDGE", "CLAUDE_CODE", cfg.url, "", "sonnet", "sonnet", null)
            } catch (_: Exception) { null }
            else -> null
        }
    }

    /** CODEX cascade fallback용 Gemini 키 검색 — 시스템 → 사용자 등록 키 → 환경변수 순 */
    private fun findGeminiFallbackKey(userId: Long?): String? {
        // Without a platform store the search stops here, so the environment proxy key at the end
        // is not reached either.
        val store = SoltemexRegistry.platformStore ?: return null
        // 1. 시스템 LLM (관리자 설정)
        try {
            val sc = store.getSystemLlmConfig()
            // The system key is used only when the system provider is GOOGLE or GEMINI; applyToAll
            // is not checked.
            if (sc != null && sc.llmProvider?.uppercase() in setOf("GOOGLE", "GEMINI")) {
                val enc = sc.llmApiKeyEnc
                if (!enc.isNullOrBlank()) decryptSafe(enc)?.let { return it }
            }
        } catch (_: Exception) {}
        // 2. 사용자 본인 등록 키
        if (userId != null) {
            // User keys are tried under GOOGLE first, then GEMINI. A missing key, a blank key, a
            // decryption failure or an exception for one name moves on to the next name.
            for (prov in listOf("GOOGLE", "GEMINI")) {
                try {
                    val pk = store.getUserProviderKey(userId, prov) ?: continue
                    val enc = pk.apiKeyEnc
                    if (!enc.isNullOrBlank()) decryptSafe(enc)?.let { return it }
                } catch (_: Exception) {}
            }
        }
        // 3. 환경변수 프록시 키
        return geminiProxyKey
    }

    /** null-safe decryption (returns null on failure instead of throwing) */
    private fun decryptSafe(encrypted: String): String? {
        // Only the exception message is logged, not the encrypted input. Callers treat null as "no
        // usable key at this level".
        return try {
            AesEncryption.decrypt(encrypted)
        } catch (e: Exception) {
            println("[LLM-KEY-RESOLVER] Decryption failed: ${e.message}")
            null
        }
    }

    /**
     * accept 조건을 만족하면 설정을 반환, 아니면 null.
     */
    private fun acceptConfig(accept: (ResolvedLlmConfig) -> Boolean, c: ResolvedLlmConfig?): ResolvedLlmConfig? =
        c?.takeIf(accept)
}
