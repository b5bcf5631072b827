/*
 * Builds the list of LLM sources a signed-in user can pick from, and works out which source is
 * active. The handler first checks that the platform store exists and that the user ID is numeric.
 * It then appends up to five entries from the desktop mode check, the user's LLM config, the
 * system LLM config and the runtime's bridge and Codex configs. It then decides whether a
 * system-wide setting forces SYSTEM as the active source. The private helper attaches the plan
 * tier that a provider needs whenever the cloud key check rejects it.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.LlmSourceInfo
import io.soltemex.server.dto.platform.LlmSourcesResponse
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.AccountService

/**
 * LLM 소스 조회 — SOLTEMEX 기본, PERSONAL, SYSTEM, BRIDGE, CODEX 소스 목록 + activeSource.
 */
internal object LlmSourcesHandler {
    /**
     * Each early exit sets the status and then responds with an ApiError and returns, so nothing
     * after it runs. On success the response has HTTP 200 and carries the list, the active source
     * and a forced flag.
     */
    suspend fun PipelineContext<Unit, ApplicationCall>.invoke(unit: Unit) {
        // The `!!` throws if no UserPrincipal is attached, so this handler relies on being mounted
        // behind authentication.
        val principal = call.authentication.principal<UserPrincipal>()!!

        // A missing store is checked before anything else, and causes 503 with
        // PLATFORM_UNAVAILABLE.
        val store = ServiceRegistry.instance.platformRepository()
        if (store == null) {
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(
                ApiResponse.failure<Unit>(
                    ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")
                )
            )
            return
        }

        // The principal's user ID is a string: "42" becomes 42L, while "abc" gives null and a 400
        // response with INVALID_USER.
        val userId = principal.userId.toLongOrNull()
        if (userId == null) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ApiResponse.failure<Unit>(ApiError("INVALID_USER", "User ID not numeric"))
            )
            return
        }

        // The order in which entries are added (SOLTEMEX, PERSONAL, SYSTEM, BRIDGE, CODEX) is the
        // order the client receives.
        val sources = mutableListOf<LlmSourceInfo>()

        // 0. SOLTEMEX 기본 소스 — Desktop 모드에서만 표시
        if (isDesktop()) {
            // Only the header's prefix is checked: "ko-KR,ko;q=0.9" gives the Korean label, while
            // "en-US,ko" or a missing header (read as "") gives English.
            val clientLocale = call.request.headers[HttpHeaders.AcceptLanguage] ?: ""
            val soltemexDisplayName = if (clientLocale.startsWith("ko")) "soltemex 기본" else "soltemex default"
            val runtime = ServiceRegistry.instance.runtime()
            // The entry is always listed in desktop mode, and it is marked available only when the
            // account is linked.
            val isLinked = AccountService.isLinked(runtime)
            sources.add(LlmSourceInfo(
                source = "SOLTEMEX",
                provider = "SOLTEMEX",
                label = soltemexDisplayName,
                available = isLinked,
            ))
        }

        // 1. PERSONAL 소스
        val userLlm = store.getUserLlmConfig(userId)
        if (userLlm != null) {
            val provider = userLlm.llmProvider?.uppercase()
            val hasPersonalKey = provider in setOf("CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX")
                    || !userLlm.llmApiKeyEnc.isNullOrBlank()
            if (hasPersonalKey && provider != null) {
                sources.add(LlmSourceInfo(
                    source = "PERSONAL",
                    provider = userLlm.llmProvider,
                    label = LlmRoutes.getProviderDisplayName(userLlm.llmProvider),
                    available = true,
                    requiredTier = resolveProviderEndpoint(userLlm.llmProvider),
                ))
            }
        }

        // 2. SYSTEM 소스
        val systemLlm = store.getSystemLlmConfig()
        val localProviders = setOf("OLLAMA", "CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX")
        val systemProvider = systemLlm?.llmProvider?.uppercase()
        val systemHasKey = systemProvider in localProviders || !systemLlm?.llmApiKeyEnc.isNullOrBlank()
        if (systemLlm != null && systemHasKey) {
            val clientLocale = call.request.headers[HttpHeaders.AcceptLanguage] ?: ""
            val sysDisplayName = if (clientLocale.startsWith("ko")) {
                "조직 LLM (${LlmRoutes.getProviderDisplayName(systemLlm.llmProvider)})"
            } else {
                "Org LLM (${LlmRoutes.getProviderDisplayName(systemLlm.llmProvider)})"
            }
            sources.add(LlmSourceInfo(
                source = "SYSTEM",
                provider = systemLlm.llmProvider,
                label = sysDisplayName,
                available = true,
                requiredTier = resolveProviderEndpoint(systemLlm.llmProvider),
            ))
        }

        // 3. BRIDGE 소스 — Bridge 상태
        try {
            // Any exception from the runtime lookup is swallowed, so the BRIDGE entry is just left
            // out rather than failing the whole response.
            val bridgeConfig = ServiceRegistry.instance.runtime().bridgeConfig()
            if (bridgeConfig != null) {
                sources.add(LlmSourceInfo(
                    source = "BRIDGE",
                    provider = "CLAUDE_CODE",
                    label = "Claude Code Bridge",
                    available = bridgeConfig.active,
                    requiredTier = resolveProviderEndpoint("CLAUDE_CODE"),
                ))
            }
        } catch (e: Exception) { }

        // 3.5. CODEX 소스 — Codex (ChatGPT) 상태
        try {
            // This works like the bridge block: an exception, or a null config, leaves the CODEX
            // entry out.
            val codexConfig = ServiceRegistry.instance.runtime().codexConfig()
            if (codexConfig != null) {
                sources.add(LlmSourceInfo(
                    source = "CODEX",
                    provider = "CODEX",
                    label = "Codex (ChatGPT)",
                    available = codexConfig.active,
                    requiredTier = resolveProviderEndpoint("CODEX"),
                ))
            }
        } catch (e: Exception) { }

        // applyToAll=true이면 SYSTEM 강제 — 하지만 실제 구성이 있는 경우에만.
        // 사용 가능한 구성이 없으면 사용자 설정의 activeSource를 그대로 사용.
        val systemRuntimeProvider = systemLlm?.llmProvider?.uppercase()
        val systemActuallyUsable = systemRuntimeProvider in localProviders
                || !systemLlm?.llmApiKeyEnc.isNullOrBlank()
        // With applyToAll true but provider "OPENAI" and a blank key, this is false, so the user's
        // own activeSource is kept and forced is false.
        val effectiveApplyAll = systemLlm?.applyToAll == true && systemActuallyUsable
        val activeSource = when {
            effectiveApplyAll -> "SYSTEM"
            else -> userLlm?.activeSource
        }

        call.respond(
            ApiResponse.success(
                LlmSourcesResponse(
                    sources = sources,
                    activeSource = activeSource,
                    forced = effectiveApplyAll,
                )
            )
        )
    }

    /**
     * 프로바이더에 필요한 플랜 티어 반환.
     * 클라우드 키 검사에서 허용된 프로바이더는 null, 그 외에는 검사 결과의 필요 티어.
     */
    private fun resolveProviderEndpoint(provider: String?): String? {
        // For example, an allowed provider gives null, and a rejected one gives the check's
        // requiredTier, which may itself be null.
        val cloudCheck = TierLimits.checkCloudKeyProvider(provider)
        // A required tier is returned only when the cloud key check rejects the provider.
        return if (cloudCheck.allowed) null else cloudCheck.requiredTier
    }
}
