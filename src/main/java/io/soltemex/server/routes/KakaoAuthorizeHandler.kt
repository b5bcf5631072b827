/*
 * Starts a Kakao OAuth consent flow by reading a user JWT from the token query parameter or a
 * Bearer header, verifying it and taking its userId and projectId claims. It then looks up the
 * kakao OAuth config, generates a state, stores an OAuthState under it in OAuthRoutes.stateStore,
 * and redirects to the Kakao authorize URL. In relay mode the state sent to Kakao is encoded
 * together with a callback base URL, while the store stays keyed by the plain state.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.JwtConfig2
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

/**
 * 카카오 OAuth 동의 진입 — 유저 JWT 검증 후 state 저장, 카카오 동의 화면으로 redirect.
 */
internal class KakaoAuthorizeHandler(
    private val defaultScope: String,
) {
    suspend fun handle(
        ctx: PipelineContext<Unit, ApplicationCall>,
        @Suppress("UNUSED_PARAMETER") input: Unit,
    ) {
        val call = ctx.call

        // The query parameter wins over the header, and a header value has its "Bearer " prefix
        // stripped and is trimmed.
        val tokenStr = call.request.queryParameters["token"]
            ?: call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()

        if (tokenStr.isNullOrBlank()) {
            call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(
                ApiError("MISSING_TOKEN", "Token required (?token= or Authorization: Bearer)")
            ))
            return
        }

        // A verification failure or a missing userId claim yields a blank userId and a 401, while
        // projectId may be null.
        val (userId, projectId) = try {
            val jwt = JwtConfig2.verifier().verify(tokenStr)
            jwt.getClaim("userId").asString().orEmpty() to jwt.getClaim("projectId").asLong()
        } catch (_: Exception) {
            "" to null
        }
        if (userId.isBlank()) {
            call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(
                ApiError("INVALID_TOKEN", "Token invalid or expired")
            ))
            return
        }

        val kakaoConfig = ServiceRegistry.instance.oauthConfigs().find("kakao")
        val clientId = kakaoConfig?.clientId
        // A missing config or a blank clientId gets a 503 as plain text rather than an
        // ApiResponse.
        if (clientId.isNullOrBlank()) {
            call.respondText(
                "Kakao OAuth 미설정 — Settings → Admin 안 Kakao OAuth app config 등록 의무 (soltemex_meta DB).",
                status = HttpStatusCode.ServiceUnavailable,
            )
            return
        }

        // The non-null assertion holds because a null config makes clientId null, which returned
        // above.
        val redirectUri = kakaoConfig!!.redirectUri
        // Expired states are evicted before a new one is added.
        OAuthRoutes.evictExpiredStates()
        // An absent scope parameter falls back to the defaultScope given at construction.
        val actualScope = call.parameters["scope"] ?: defaultScope
        val state = OAuthRoutes.generateState()
        val relay = OAuthRoutes.isRelayUrl(redirectUri)
        val stateForProvider = if (relay) {
            // When resolveBaseUrl returns null, the callback URL is built from the local scheme,
            // host and port.
            val baseUrl = OAuthRoutes.resolveBaseUrl(call, "/api/v2/oauth/kakao/callback")
                ?: "${call.request.local.scheme}://${call.request.local.serverHost}:${call.request.local.serverPort}/api/v2/oauth/kakao/callback"
            OAuthRoutes.encodeState(state, baseUrl).also {
                println("[OAUTH-KAKAO] relay mode → customer=$baseUrl")
            }
        } else {
            state
        }
        OAuthRoutes.stateStore[state] = OAuthState(
            userId = userId,
            projectId = projectId,
            scopeRequest = actualScope,
            redirectUri = redirectUri,
        )

        // Every value is URL-encoded, and the state parameter carries stateForProvider rather than
        // the stored key.
        val authUrl = buildString {
            append("${OAuthEndpoints.kakaoAuthUrl}/oauth/authorize?")
            append("client_id=${clientId.encodeURLParameter()}&")
            append("redirect_uri=${redirectUri.encodeURLParameter()}&")
            append("response_type=code&")
            append("scope=${actualScope.encodeURLParameter()}&")
            append("state=${stateForProvider.encodeURLParameter()}")
        }

        // Only the first 8 characters of the state are logged.
        println("[OAUTH-KAKAO] /authorize → state=${state.take(8)}... user=$userId scopes=$actualScope relay=$relay")
        call.respondRedirect(authUrl, permanent = false)
    }
}
