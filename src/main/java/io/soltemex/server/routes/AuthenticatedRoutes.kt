/*
 * Registers LLM source routes that accept either JWT or API key authentication. The /switch POST
 * runs its checks in a fixed order: platform store present, numeric user id, no
 * administrator-forced system LLM, an allowed source name, then a tier check on the provider
 * behind that source. Each failed check sends its own status and error code and returns early.
 * Only when every check passes is the user's active source saved and returned.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.platform.SwitchSourceRequest
import io.soltemex.server.registry.ServiceRegistry

/**
 * Authenticated Routes
 *
 * JWT 또는 API Key 인증이 필요한 LLM 소스 라우트
 */
object AuthenticatedRoutes {

    fun Route.registerRoutes() {
        // The "auth-jwt" and "auth-apikey" providers are tried in turn, and FirstSuccessful admits
        // the request as soon as either one accepts it.
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            // Source Discovery API — JWT/APIKey 어느 쪽이든
            get("/sources") { with(LlmSourcesHandler) { invoke(Unit) } }
            get("/discover") { DiscoverSourcesHandler.handle(call) }
            
            // POST /switch — LLM 소스 전환 (티어별 클라우드 키 제한 적용)
            post("/switch") {
                // The non-null assertion throws if no UserPrincipal is attached to the call.
                val principal = call.authentication.principal<UserPrincipal>()!!
                val platformStore = ServiceRegistry.instance.platformRepository()
                if (platformStore == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not initialized")))
                    return@post
                }
                // The principal holds the id as a string, but the store is keyed by Long: "42"
                // becomes 42L, while "abc" becomes null and gets a 400.
                val userIdLong = principal.userId.toLongOrNull()
                if (userIdLong == null) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_USER", "User ID not numeric")))
                    return@post
                }

                // Forced system LLM: block switching while the administrator enforces the system config
                // and the system provider is a known platform provider or has an API key configured.
                val sysForGate = platformStore.getSystemLlmConfig()
                val knownPlatformProviders = setOf("OLLAMA", "CLAUDE_CODE", "CLAUDE_BRIDGE", "CODEX")
                // Uppercasing makes the match case-insensitive, so "ollama" counts; a missing
                // config or provider gives false.
                val isPlatformProvider = sysForGate?.llmProvider?.uppercase() in knownPlatformProviders
                // With no system config, isNullOrBlank on null is true, so hasApiKey is false.
                val hasApiKey = !sysForGate?.llmApiKeyEnc.isNullOrBlank()
                // Both parts must hold: applyToAll with provider "OPENAI" and a blank key still
                // lets the user switch.
                if (sysForGate?.applyToAll == true && (isPlatformProvider || hasApiKey)) {
                    val locale = call.request.headers["Accept-Language"]
                    // Any Accept-Language value starting with "ko" selects the Korean message;
                    // every other value gets English.
                    val isKo = locale?.startsWith("ko") == true
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError(
                        "FORCED_SYSTEM",
                        if (isKo) "관리자가 시스템 LLM을 강제 적용 중입니다. 전환할 수 없습니다." else "The system LLM is enforced by the administrator. Switching is not allowed."
                    )))
                    return@post
                }

                // The body is parsed only after the earlier checks, so blocked requests never read
                // it.
                val request = call.receive<SwitchSourceRequest>()
                val source = request.source?.uppercase()
                val allowed = setOf("PERSONAL", "SYSTEM", "BRIDGE", "CODEX", "SOLTEMEX")
                // A missing source passes this check as null and is later saved as the active
                // source.
                if (source != null && source !in allowed) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError(
                        "INVALID_SOURCE", "source는 SOLTEMEX, PERSONAL, SYSTEM, BRIDGE, CODEX 중 하나여야 합니다.")))
                    return@post
                }

                // ═══ Per-provider tier gate ═══
                val targetProvider = when (source) {
                    "BRIDGE"   -> "CLAUDE_CODE"
                    "CODEX"    -> "CODEX"
                    "SYSTEM"   -> sysForGate?.llmProvider
                    "PERSONAL" -> platformStore.getUserLlmConfig(userIdLong)?.llmProvider
                    else       -> null  // SOLTEMEX / null
                }
                // SOLTEMEX and null map to a null provider, and the tier check decides for that case
                // too.
                val check = io.soltemex.server.quota.TierLimits.checkCloudKeyProvider(targetProvider)
                // BRIDGE is checked as CLAUDE_CODE, SYSTEM uses the system config's provider and
                // PERSONAL uses the user's own provider. A failed check answers 402 with an error
                // built from the check result.
                if (!check.allowed) {
                    // HTTP 402 Payment Required로 응답
                    call.respond(HttpStatusCode(402, "Payment Required"),
                        ApiResponse.failure<Unit>(io.soltemex.server.quota.LimitResponses.toApiError(check)))
                    return@post
                }

                // A user with no stored config gets a new UserLlmConfig built from the id, so the
                // first switch creates one.
                val current = platformStore.getUserLlmConfig(userIdLong) ?: io.soltemex.platform.model.UserLlmConfig(userIdLong)
                // copy replaces only activeSource and keeps the user's other settings.
                platformStore.saveUserLlmConfig(current.copy(activeSource = source))
                println("[LLM-SWITCH] userId=$userIdLong activeSource=$source")
                // The response echoes the uppercased source, or null when none was sent.
                call.respond(ApiResponse.success(io.soltemex.server.dto.platform.SwitchSourceResponse(source, true)))
            }
        }
    }
}
