/*
 * Picks one LLM setting for a project and user by walking a fixed ladder of sources, then turns a
 * setting into a concrete LlmProvider client. resolve wraps resolveWith with the plan gate from
 * isAllowed. resolveWith tries system, the user's active source (built by routeFor), the shared
 * project key, personal config, the managed SOLTEMEX route, an active bridge and the environment
 * proxy key, and returns the first setting that is built and passes the filter. Stored keys go
 * through decryptKey, so a failed decryption or a store exception drops only that source.
 * createProvider picks the model, checks it with resolveModel and dispatches on the upper-cased
 * provider name, sometimes wrapping the result in a cascade with a Gemini fallback.
 */
package io.soltemex.server.service

import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.CascadeLlmProvider
import io.soltemex.execution.impl.ChatGptOAuthProvider
import io.soltemex.execution.impl.ClaudeBridgeProvider
import io.soltemex.execution.impl.ClaudeCodeProvider
import io.soltemex.execution.impl.CodexBridgeProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.OllamaProvider
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.platform.crypto.AesCipher
import io.soltemex.platform.store.PlatformRepository
import io.soltemex.server.config.PlanTier2
import io.soltemex.server.registry.ServiceRegistry

/**
 * Resolves LLM settings by source priority:
 *   SYSTEM → USER active source → PROJECT → PERSONAL → SOLTEMEX → BRIDGE_AUTO → GEMINI_PROXY
 * and builds LlmProvider instances from them.
 *
 * Stored keys are decrypted via AesCipher.
 */
object SoltemexLlmKeyResolver {

    /**
     * Used when the provider is null, and when ProviderRegistry has no default for a provider
     * other than CODEX, GEMINI, GOOGLE, OLLAMA or SOLTEMEX.
     */
    private const val DEFAULT_GPT_MODEL = "gpt-5.4-nano"

    /** soltemex 관리형 소스/프로바이더 이름 */
    const val brand = "SOLTEMEX"
    /** SOLTEMEX 관리형 기본 모델 */
    private const val DEFAULT_SOLTEMEX_MODEL = "qwen3.7-flash"

    /**
     * 공통 Gemini 프록시 키 — 환경변수 GEMINI_PROXY_KEY (비었으면 null).
     * Model: gemini-3.5-flash-lite
     */
    private val GEMINI_PROXY_KEY: String? = System.getenv("GEMINI_PROXY_KEY")?.takeIf { it.isNotBlank() }

    /**
     * 공통 resolve.
     * 우선순위: SYSTEM → USER(활성 소스) → PROJECT(소유자공유) → PERSONAL → SOLTEMEX → BRIDGE_AUTO → GEMINI_PROXY.
     * 플랜 게이트(isAllowed)에 걸린 소스는 로그를 남기고 건너뛴다.
     */
    fun resolve(projectId: Long?, userId: Long?, store: PlatformRepository): AiModelSetting? =
        resolveWith(projectId, userId, store) { s ->
            val ok = isAllowed(s)
            // The rejected setting is only logged; resolveWith then moves on to the next source in
            // its ladder.
            if (!ok) println("[LLM-KEY-RESOLVER] ${s.source}/${s.provider} skipped — plan ${PlanTier2.tierAt().wire}")
            ok
        }

    /**
     * 플랜 게이트. Desktop 이 아니면 항상 허용.
     * Desktop 에서 T1 미만이면 SOLTEMEX 소스와 OLLAMA 만 허용.
     */
    fun isAllowed(s: AiModelSetting): Boolean {
        // Outside Desktop every source passes. On Desktop below T1 only the SOLTEMEX source or an
        // OLLAMA provider passes, whatever the source.
        if (!io.soltemex.server.config.isDesktop()) return true
        // The tier is read on every call rather than cached in this object.
        if (PlanTier2.tierAt().isAtLeast(PlanTier2.T1)) return true
        // The source label is compared as stored, while the provider is upper-cased, so a provider
        // of "ollama" also passes.
        if (s.source == "SOLTEMEX") return true
        return s.provider?.uppercase() == "OLLAMA"
    }

    // 필터를 통과한 설정만 반환
    private fun applyFilter(filter: (AiModelSetting) -> Boolean, s: AiModelSetting?) =
        s?.takeIf(filter)

    /**
     * Desktop + 계정 연결 상태에서만 SOLTEMEX 관리형 설정을 만든다. 아니면 null.
     */
    private fun soltemexRoute(): AiModelSetting? {
        // Both conditions must hold; on a non-Desktop server this route is always null.
        if (!io.soltemex.server.config.isDesktop() ||
            !AccountService.isLinked(ServiceRegistry.instance.metaStore)) return null
        // The API key is left empty because SOLTEMEX calls take a bearer token from the account at
        // call time.
        return AiModelSetting("SOLTEMEX", "SOLTEMEX", AccountService.resolveBaseUrl(), "", DEFAULT_SOLTEMEX_MODEL, DEFAULT_SOLTEMEX_MODEL, null)
    }

    /**
     * Order is the priority: each step returns at once when it builds a setting that the filter
     * accepts, and otherwise falls through. Each step catches its own exceptions, so a store
     * failure skips only that step. Step 7 returns directly, so a filtered-out proxy setting ends
     * the search with null.
     */
    private fun resolveWith(
        projectId: Long?,
        userId: Long?,
        store: PlatformRepository,
        filter: (AiModelSetting) -> Boolean,
    ): AiModelSetting? {
        // 1. 시스템 (전체 유저 적용)
        try {
            // Step 1 only applies when the system config has applyToAll set.
            val sys = store.getSystemLlmConfig()
            val sysKey = sys?.llmApiKeyEnc
            val sysProv = sys?.llmProvider?.uppercase()
            // A null provider is not in the set, so it counts as needing a key.
            val sysNeedsKey = sysProv !in setOf("OLLAMA")  // Ollama는 키 없음이 정상
            if (sys != null && sys.applyToAll && (sysNeedsKey.not() || !sysKey.isNullOrBlank())) {
                // Example: provider "ollama" with no stored key gives sysNeedsKey false, so
                // decrypted is "" and the setting carries an empty key.
                val decrypted = if (sysNeedsKey) sysKey?.let { decryptKey(it) } else ""
                // A key that fails to decrypt skips the system step instead of sending an unusable
                // key.
                if (sysNeedsKey.not() || decrypted != null) {
                    applyFilter(filter, AiModelSetting("SYSTEM", sys.llmProvider, sys.llmBaseUrl, decrypted ?: "", sys.governorModel, sys.generatorModel, sys.embeddingModel))?.let { return it }
                }
            }
        } catch (_: Exception) {}

        // 2. 유저 활성 소스 (activeSource) 라우트
        if (userId != null) {
            try {
                // activeSource is upper-cased so that a stored "personal" matches the labels in
                // routeFor.
                val userCfg = store.getUserLlmConfig(userId)
                val active = userCfg?.activeSource?.uppercase()
                if (active != null) {
                    // A null or filtered route does not stop the search; the lower steps are still
                    // tried.
                    applyFilter(filter, routeFor(active, projectId, userId, store))?.let { return it }
                }
            } catch (_: Exception) {}
        }

        // 3. 프로젝트 소유자 공유 설정
        if (projectId != null) {
            try {
                val ps = store.getProjectPolicy(projectId)
                val psKey = ps?.llmApiKeyEnc
                // There is no keyless exemption here, so a shared policy without a key is skipped
                // even for OLLAMA.
                if (ps != null && ps.shareKeyWithMembers && !psKey.isNullOrBlank()) {
                    val decrypted = decryptKey(psKey)
                    if (decrypted != null) {
                        applyFilter(filter, AiModelSetting("PROJECT", ps.llmProvider, ps.llmBaseUrl, decrypted, ps.governorModel, ps.generatorModel, ps.embeddingModel))?.let { return it }
                    }
                }
            } catch (_: Exception) {}
        }

        // 4. 개인 설정 (키 없는 로컬/브릿지 프로바이더는 빈 키)
        if (userId != null) {
            try {
                val userCfg = store.getUserLlmConfig(userId)
                if (userCfg != null) {
                    val prov = userCfg.llmProvider?.uppercase()
                    // These providers run without an API key, so they get "" instead of a
                    // decrypted key.
                    val needsKey = prov !in setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX", "OLLAMA")
                    val key = if (needsKey) {
                        userCfg.llmApiKeyEnc?.takeIf { it.isNotBlank() }?.let { decryptKey(it) }
                    } else ""
                    // key is null when the key is required but missing, blank or not decryptable,
                    // and the personal step is then skipped.
                    if (key != null) {
                        applyFilter(filter, AiModelSetting(
                            "PERSONAL", userCfg.llmProvider, userCfg.llmBaseUrl, key,
                            userCfg.governorModel, userCfg.generatorModel, userCfg.embeddingModel,
                        ))?.let { return it }
                    }
                }
            } catch (_: Exception) {}
        }

        // 5. Desktop+계정 연결 시 SOLTEMEX 관리형
        applyFilter(filter, soltemexRoute())?.let { return it }

        // 6. Bridge Auto
        try {
            val bridge = ServiceRegistry.instance.metaStore.getBridgeConfig()
            if (bridge != null && bridge.active) {
                // An active bridge always yields provider CLAUDE_CODE with model "sonnet" for both
                // roles.
                applyFilter(filter, AiModelSetting("BRIDGE_AUTO", "CLAUDE_CODE", bridge.url, "", "sonnet", "sonnet", null))?.let { return it }
            }
        } catch (_: Exception) {}

        // 7. Gemini Proxy Key
        if (GEMINI_PROXY_KEY != null) {
            return applyFilter(filter, AiModelSetting("GEMINI_PROXY", "GOOGLE", null, GEMINI_PROXY_KEY, "gemini-3.5-flash-lite", "gemini-3.5-flash-lite", null))
        }

        // No source produced a setting.
        return null
    }

    /**
     * AiModelSetting → LlmProvider 생성.
     *
     * modelId: 지정 시 설정의 모델 대신 사용.
     * userId: CODEX 폴백용 Gemini 키 조회에 사용.
     * sessionId: SOLTEMEX 호출 시 세션 last_active_at 갱신에 사용.
     */
    fun createProvider(setting: AiModelSetting, modelId: String? = null, userId: Long? = null, sessionId: String? = null): LlmProvider {
        // Precedence: explicit modelId, then setting.model, then the provider default.
        val model = modelId ?: setting.model ?: defaultModel(setting.provider, setting.baseUrl)
        // effectiveModel, not model, goes into every provider below, so a mismatched name is
        // already replaced here.
        val effectiveModel = resolveModel(model, setting.provider, setting.baseUrl)

        // A null provider falls to the else branch and becomes an OpenAI client.
        return when (setting.provider?.uppercase()) {
            "OLLAMA" -> {
                OllamaProvider.fromEnv(model = effectiveModel, baseUrl = setting.baseUrl)
            }

            "OPENAI" -> {
                OpenAIProvider.fromEnv(model = effectiveModel, apiKey = setting.apiKey, baseUrl = setting.baseUrl)
            }

            "QWEN" -> {
                // 기본은 DashScope. OpenRouter 경유면 권장 헤더 추가. thinking 비활성.
                val baseUrl = setting.baseUrl ?: "https://dashscope-intl.aliyuncs.com/compatible-mode/v1"
                // The openrouter test looks at the raw setting.baseUrl, so the DashScope default
                // never gets the extra headers.
                val extraHeaders = if ((setting.baseUrl ?: "").contains("openrouter"))
                    mapOf("HTTP-Referer" to "https://app.example", "X-Title" to "soltemex")
                else emptyMap()
                OpenAIProvider.fromEnv(
                    model = effectiveModel, apiKey = setting.apiKey, baseUrl = baseUrl,
                    extraHeaders = extraHeaders,
                    extraBody = mapOf("enable_thinking" to kotlinx.serialization.json.JsonPrimitive(false)),
                )
            }

            "CODEX" -> {
                // codex config 기반 app-server → ChatGPT OAuth 직접 HTTP → 기본 CodexBridge 순.
                val bridgeProvider = CodexBridgeProvider.fromConfig(ServiceRegistry.instance.metaStore)
                // Priority: active codex config bridge, then ChatGPT OAuth, then a plain
                // CodexBridgeProvider.
                val primary: LlmProvider = if (bridgeProvider != null) {
                    println("[LLM-KEY-RESOLVER] CODEX → CodexBridgeProvider (app-server, config active)")
                    bridgeProvider
                } else {
                    val oauth = ChatGptOAuthProvider.fromConfig(ServiceRegistry.instance.metaStore)
                    if (oauth != null) {
                        println("[LLM-KEY-RESOLVER] CODEX → ChatGptOAuthProvider (direct HTTP fallback)")
                        oauth
                    } else {
                        println("[LLM-KEY-RESOLVER] CODEX → CodexBridgeProvider (default, no config)")
                        // Only this default branch passes effectiveModel; the other two are built
                        // from metaStore config alone.
                        CodexBridgeProvider(effectiveModel)
                    }
                }
                // Gemini 키가 있으면 Flash-Lite 폴백 카스케이드, 없으면 primary 단독.
                val fallbackKey = geminiKeyFor(userId)
                // geminiKeyFor tries the system config, then the user's stored keys, then the
                // proxy key, so a cascade is built whenever any of them exists.
                if (fallbackKey != null) {
                    val fallback = GeminiProvider.fromConfig(
                        model = "gemini-3.5-flash-lite",
                        apiKey = fallbackKey,
                        baseUrl = "https://generativelanguage.googleapis.com/v1beta",
                    )
                    println("[LLM-KEY-RESOLVER] CODEX cascade: primary=ChatGPT → fallback=gemini-3.5-flash-lite")
                    // primary is used first, and fallback is the Gemini Flash-Lite client built
                    // just above.
                    CascadeLlmProvider(primary = primary, fallback = fallback)
                } else {
                    primary
                }
            }

            "SOLTEMEX" -> {
                // SOLTEMEX 관리형: bearer 토큰은 호출마다 계정 설정에서 조회, thinking 비활성.
                val baseUrl = setting.baseUrl ?: AccountService.resolveBaseUrl()
                // 세션이 있으면 호출 시각으로 세션 last_active_at 갱신
                val lastActiveHook: ((Long) -> Unit)? = sessionId?.let { sid ->
                    { now -> ServiceRegistry.instance.sessionRepository?.setSessionLastActiveAt(sid, now) }
                }
                // apiKey stays empty because bearerProvider fetches the account token on each
                // call; lastActiveSink is null when no sessionId was given.
                OpenAIProvider.fromEnv(
                    model = effectiveModel, apiKey = "", baseUrl = baseUrl,
                    extraBody = mapOf("enable_thinking" to kotlinx.serialization.json.JsonPrimitive(false)),
                    bearerProvider = { AccountService.getAccessToken(ServiceRegistry.instance.metaStore) },
                    lastActiveSink = lastActiveHook,
                    isPublicLoop = true,
                )
            }

            "ANTHROPIC" -> {
                AnthropicProvider.fromEnv(model = effectiveModel, apiKey = setting.apiKey, baseUrl = setting.baseUrl)
            }

            "DEEPSEEK" -> {
                val baseUrl = setting.baseUrl ?: "https://api.deepseek.com"
                OpenAIProvider.fromEnv(model = effectiveModel, apiKey = setting.apiKey, baseUrl = baseUrl)
            }

            "CLAUDE_BRIDGE", "CLAUDE_CODE" -> {
                // 메타스토어 브릿지 설정 → Claude CLI 직접 호출 → 로컬 기본 브릿지 순
                val bridge = ClaudeBridgeProvider.fromMetaStore(ServiceRegistry.instance.metaStore, effectiveModel)
                // Order: metaStore bridge config, then a locally available Claude CLI, then a
                // bridge at the fixed local address.
                if (bridge != null) {
                    bridge
                } else if (ClaudeCodeProvider.isAvailable()) {
                    ClaudeCodeProvider.create(model = effectiveModel)
                } else {
                    ClaudeBridgeProvider.create(model = effectiveModel, bridgeUrl = "http://127.0.0.1:8237")
                }
            }

            "GEMINI", "GOOGLE" -> {
                // Auto Cascade: gemini-3-flash-preview (primary) → gemini-3.5-flash-lite (fallback)
                if (effectiveModel == "gemini-auto-cascade") {
                    // This branch runs only when the name "gemini-auto-cascade" survived
                    // resolveModel, since effectiveModel is what is compared.
                    val primary = GeminiProvider.fromConfig(
                        model = "gemini-3-flash-preview",
                        apiKey = setting.apiKey,
                        baseUrl = setting.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta",
                    )
                    val fallback = GeminiProvider.fromConfig(
                        model = "gemini-3.5-flash-lite",
                        apiKey = setting.apiKey,
                        baseUrl = setting.baseUrl ?: "https://generativelanguage.googleapis.com/v1beta",
                    )
                    println("[LLM-KEY-RESOLVER] Auto Cascade: gemini-3-flash-preview (primary) → gemini-3.5-flash-lite (fallback)")
                    CascadeLlmProvider(primary = primary, fallback = fallback)
                } else {
                    GeminiProvider.fromEnv(model = effectiveModel, apiKey = setting.apiKey, baseUrl = setting.baseUrl)
                }
            }

            else -> {
                println("[LLM-KEY-RESOLVER] Unknown provider '${setting.provider}', using OpenAI as default")
                // Any provider name not matched above, including null, gets an OpenAI-compatible
                // client with the setting's key and base URL.
                OpenAIProvider.fromEnv(model = effectiveModel, apiKey = setting.apiKey, baseUrl = setting.baseUrl)
            }
        }
    }

    /** 하위호환용: 항상 null 반환 */
    fun lookupProvider(provider: String): LlmProvider? = null

    /**
     * modelId 교차 검증: provider와 model이 호환되지 않으면 provider 기본 모델로 교정하고 로그를 남긴다.
     */
    private fun resolveModel(model: String?, provider: String?, baseUrl: String? = null): String {
        // With no provider the requested model is ignored and the GPT default is returned.
        if (provider == null) return defaultModel(null)
        if (model.isNullOrBlank()) return defaultModel(provider, baseUrl)
        val prov = provider.uppercase()
        // Example: "gpt-5.4-nano" gives prefix "gpt"; a name without '-' is used whole.
        val modelPrefix = model.substringBefore('-').lowercase()
        val allowedPrefixes = ProviderRegistry.getModelPrefixes(prov)
        // An empty prefix list means ProviderRegistry puts no limit on the provider, and any model
        // is accepted.
        if (allowedPrefixes.isNotEmpty() && modelPrefix !in allowedPrefixes) {
            // 접두사로 시작하는 모델명도 허용
            if (allowedPrefixes.none { model.lowercase().startsWith(it) }) {
                // Reached only when neither the dash prefix nor any startsWith match fits the
                // allowed prefixes.
                val fallback = defaultModel(provider, baseUrl)
                println("[LLM-KEY-RESOLVER] model '$model' mismatches provider '$provider' — fallback to '$fallback'")
                return fallback
            }
        }
        return model
    }

    /** provider별 기본 모델. Ollama는 설치된 모델 중 자동 선택. */
    private fun defaultModel(provider: String?, baseUrl: String? = null): String {
        // A null provider gets the GPT default.
        if (provider == null) return DEFAULT_GPT_MODEL
        val prov = provider.uppercase()
        if (prov == "OLLAMA") {
            val url = baseUrl ?: "http://localhost:11434"
            // Asks the Ollama server at this URL for an installed model, and falls back to a fixed
            // name when it returns null.
            return OllamaProvider.autoSelectPrimaryModel(url) ?: "qwen2.5:7b"
        }
        if (prov == "SOLTEMEX") return DEFAULT_SOLTEMEX_MODEL
        // ProviderRegistry comes first; the when only covers providers it has no default for.
        return ProviderRegistry.getDefaultModel(prov) ?: when (prov) {
            "CODEX" -> "gpt-5.4"
            "GEMINI", "GOOGLE" -> "gemini-3.5-flash-lite"
            else -> DEFAULT_GPT_MODEL
        }
    }

    /**
     * 유저가 지정한 소스에 맞는 라우트를 만든다.
     * 해당 라우트가 불가능하거나 알 수 없는 소스값이면 null.
     */
    private fun routeFor(
        source: String, projectId: Long?, userId: Long?, store: PlatformRepository,
    ): AiModelSetting? = when (source) {
        "SYSTEM" -> try {
            // Unlike step 1 of resolveWith, this route does not check applyToAll, so a user who
            // picks SYSTEM gets it whenever a usable config exists.
            val sys = store.getSystemLlmConfig() ?: return null
            val prov = sys.llmProvider?.uppercase()
            val key: String = if (prov in setOf("OLLAMA")) {
                ""
            } else {
                val enc = sys.llmApiKeyEnc
                if (enc.isNullOrBlank()) return null
                decryptKey(enc) ?: return null
            }
            AiModelSetting("SYSTEM", sys.llmProvider, sys.llmBaseUrl, key, sys.governorModel, sys.generatorModel, sys.embeddingModel)
        } catch (_: Exception) { null }

        "PERSONAL" -> try {
            // Without a userId there is no personal config to read.
            if (userId == null) null else {
                val userCfg = store.getUserLlmConfig(userId) ?: return null
                val prov = userCfg.llmProvider?.uppercase()
                val needsKey = prov !in setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX", "OLLAMA")
                val key = if (needsKey) {
                    userCfg.llmApiKeyEnc?.takeIf { it.isNotBlank() }?.let { decryptKey(it) }
                } else ""
                key?.let {
                    AiModelSetting("PERSONAL", userCfg.llmProvider, userCfg.llmBaseUrl, it,
                        userCfg.governorModel, userCfg.generatorModel, userCfg.embeddingModel)
                }
            }
        } catch (_: Exception) { null }

        "BRIDGE" -> try {
            // Same shape as the BRIDGE_AUTO step, but labelled "BRIDGE" as the user's explicit
            // choice.
            val bridge = ServiceRegistry.instance.metaStore.getBridgeConfig()
            if (bridge == null || !bridge.active) null else
                AiModelSetting("BRIDGE", "CLAUDE_CODE", bridge.url, "", "sonnet", "sonnet", null)
        } catch (_: Exception) { null }

        "GEMINI_PROXY" -> GEMINI_PROXY_KEY?.let {
            // Null whenever the environment variable was unset or blank when this object was
            // initialised.
            AiModelSetting("GEMINI_PROXY", "GOOGLE", null, it, "gemini-3.5-flash-lite", "gemini-3.5-flash-lite", null)
        }

        // Desktop+계정 연결 상태에서만.
        "SOLTEMEX" -> soltemexRoute()

        // codex config 활성 시 그 기본 모델, 아니면 ChatGPT OAuth 사용 가능 시에만.
        "CODEX" -> try {
            // An active codex config wins, and its defaultModel becomes the model.
            val codexConfig = ServiceRegistry.instance.metaStore.getCodexConfig()
            when {
                codexConfig != null && codexConfig.active -> AiModelSetting("CODEX", "CODEX", null, "", codexConfig.defaultModel, codexConfig.defaultModel, null)
                // Without an active config, CODEX is offered only if ChatGPT OAuth is available; a
                // stored but inactive config still supplies its defaultModel.
                ChatGptOAuthProvider.isAvailable() -> {
                    val m = codexConfig?.defaultModel ?: "gpt-5.4"
                    AiModelSetting("CODEX", "CODEX", null, "", m, m, null)
                }
                else -> null
            }
        } catch (_: Exception) { null }

        else -> null
    }

    private fun geminiKeyFor(userId: Long?): String? {
        // With no platform repository the method returns null at once, without trying the proxy
        // key.
        val store = ServiceRegistry.instance.platformRepository ?: return null
        // 1. 시스템 설정이 Google/Gemini면 그 키
        try {
            val sys = store.getSystemLlmConfig()
            val prov = sys?.llmProvider?.uppercase()
            // The system key is used only when the system provider is Google or Gemini, whether or
            // not applyToAll is set.
            if (prov in setOf("GOOGLE", "GEMINI")) {
                sys?.llmApiKeyEnc?.takeIf { it.isNotBlank() }
                    ?.let { decryptKey(it) }
                    ?.let { return it }
            }
        } catch (_: Exception) { /* fall through */ }
        // 2. 유저별 Google/Gemini 키 (user_provider_key)
        userId?.let { uid ->
            for (prov in listOf("GOOGLE", "GEMINI")) {
                // Each provider name has its own try, so an error on GOOGLE still lets GEMINI be
                // tried.
                try {
                    store.findUserProviderKey(uid, prov)
                        ?.apiKeyEnc?.takeIf { it.isNotBlank() }
                        ?.let { decryptKey(it) }
                        ?.let { return it }
                } catch (_: Exception) { /* fall through */ }
            }
        }
        // 3. 공통 프록시 키
        return GEMINI_PROXY_KEY
    }

    private fun decryptKey(encrypted: String): String? {
        return try {
            // All decryption goes through AesCipher.
            AesCipher.decrypt(encrypted)
        } catch (e: Exception) {
            // Failures are logged and turned into null, which every caller treats as a skipped
            // source.
            println("[LLM-KEY-RESOLVER] Decryption failed: ${e.message}")
            null
        }
    }
}
