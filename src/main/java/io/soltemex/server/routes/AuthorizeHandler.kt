/*
 * Starts a Google OAuth authorization for a caller identified by a JWT. The token comes from the
 * ?token= query or a Bearer header and is verified to get a userId and an optional projectId. The
 * handler then reads the registry's "google" app config and stores a random state nonce in
 * OAuthRoutes.stateStore together with the user, project, scope and redirect URI. Finally it
 * redirects the browser to Google's consent page. When the redirect URI is a relay URL, the state
 * sent to Google also carries this server's callback URL, but the store stays keyed by the bare
 * nonce.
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

internal class AuthorizeHandler {
    suspend fun create(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = pipelineContext.call
        // user 식별: query(?token=) 우선, Authorization Bearer 보조 — 실 JWT 검증.
        val queryToken = call.request.queryParameters["token"]
        // removePrefix leaves a header without "Bearer " unchanged, so such a value goes to
        // verification as it is and fails there.
        val authHeaderToken = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
        // The query token wins even when an Authorization header is also present.
        val rawToken = queryToken ?: authHeaderToken
        if (rawToken.isNullOrBlank()) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiResponse.failure<Unit>(ApiError("MISSING_TOKEN", "Token required (?token= or Authorization: Bearer)")))
            return@create
        }
        // Any verification failure, such as a bad signature or expiry, and a token without a
        // userId claim both end as a blank userId and get INVALID_TOKEN below. projectId may stay
        // null.
        val (userId, projectId) = try {
            val decoded = JwtConfig2.verifier().verify(rawToken)
            decoded.getClaim("userId").asString().orEmpty() to decoded.getClaim("projectId").asLong()
        } catch (e: Exception) { "" to null }
        if (userId.isBlank()) {
            call.response.status(HttpStatusCode.Unauthorized)
            call.respond(ApiResponse.failure<Unit>(ApiError("INVALID_TOKEN", "Token invalid or expired")))
            return@create
        }

        // registry 에서 google OAuth app config ("google") 조회.
        val googleConfig = ServiceRegistry.instance.oauthConfigs().configFor("google")
        val clientId = googleConfig?.clientId.orEmpty()
        if (clientId.isBlank()) {
            call.respondText("Google OAuth 미설정 — Settings → Admin 안 Google OAuth app config 등록 의무 (soltemex_meta DB).", status = HttpStatusCode.ServiceUnavailable)
            return@create
        }
        // The !! cannot throw here, because a null config gives a blank clientId and the handler
        // has already returned.
        val cloudRedirect = googleConfig!!.redirectUri

        // Expired states are purged before a new one is added, so the store does not keep growing
        // with abandoned flows.
        OAuthRoutes.evictExpiredStates()
        // call.parameters covers both path and query parameters. Without a scope parameter the
        // Gmail scopes are requested.
        val scopeReq = call.parameters["scope"] ?: OAuthRoutes.gmailScopes
        val stateNonce = OAuthRoutes.generateState()
        var stateForGoogle = stateNonce
        // relay redirect_uri 면 state 안 customer callback URL 을 함께 실어 보냄.
        if (OAuthRoutes.isRelayUrl(cloudRedirect)) {
            val callbackPath = "/api/v2/oauth/google/callback"
            val customerUrl = OAuthRoutes.resolveBaseUrl(call, callbackPath) ?: run {
                val ci = call.request.local
                "${ci.scheme}://${ci.serverHost}:${ci.serverPort}$callbackPath"
            }
            stateForGoogle = OAuthRoutes.encodeState(stateNonce, customerUrl)
            println("[OAUTH-GOOGLE] relay mode → customer=$customerUrl")
        }
        // The entry is keyed by the raw nonce, not by the encoded stateForGoogle, so the callback
        // must decode the state before looking it up.
        OAuthRoutes.stateStore[stateNonce] = OAuthState(
            userId = userId,
            projectId = projectId,
            scopeRequest = scopeReq,
            redirectUri = cloudRedirect,
        )

        // access_type=offline together with prompt=consent asks Google to return a refresh token
        // on every consent.
        val authUrl = "${OAuthEndpoints.googleAccountsUrl}/o/oauth2/v2/auth?" +
            "client_id=${clientId.encodeURLParameter()}&" +
            "redirect_uri=${cloudRedirect.encodeURLParameter()}&" +
            "response_type=code&" +
            "scope=${scopeReq.encodeURLParameter()}&" +
            "access_type=offline&" +
            "prompt=consent&" +
            "state=${stateForGoogle.encodeURLParameter()}"
        // Only the first 8 characters of the nonce and the length of the scope string are logged.
        println("[OAUTH-GOOGLE] /authorize → state=${stateNonce.take(8)}... user=${userId} scopes=${scopeReq.length}c relay=${OAuthRoutes.isRelayUrl(cloudRedirect)}")
        call.respondRedirect(authUrl)
    }
}
