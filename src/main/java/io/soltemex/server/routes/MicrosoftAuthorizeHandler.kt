/*
 * Starts a Microsoft OAuth authorization for a caller identified by a JWT. It reads the token from
 * the query or a Bearer header, verifies it and loads the stored Microsoft client config. It then
 * records a fresh state in OAuthRoutes.stateStore with the user, project, scope and redirect URI,
 * and redirects to the Microsoft authorize endpoint. A missing or bad token ends with 401, and a
 * missing config ends with 503.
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
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry

class MicrosoftAuthorizeHandler(private val defaultScope: String) {

  suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>) {
    val call = ctx.call
    val queryToken   = call.request.queryParameters["token"]
    val headerToken  = call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()
    // The query parameter wins when both are present. A header without the Bearer prefix is used
    // whole after trimming.
    val token        = queryToken ?: headerToken

    if (token.isNullOrBlank()) {
      call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(ApiError(code = "MISSING_TOKEN", message = "Token required (?token= or Authorization: Bearer)")))
      return
    }

    // Any verification failure, expiry included, becomes a blank userId and is reported as
    // INVALID_TOKEN below. A missing projectId claim only leaves projectId null and does not
    // reject the call.
    val (userId, projectId) = try {
      val decoded = JwtConfig.verifier().verify(token)
      (decoded.getClaim("userId").asString() ?: "") to decoded.getClaim("projectId").asLong()
    } catch (e: Exception) {
      "" to null
    }

    if (userId.isBlank()) {
      call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(ApiError(code = "INVALID_TOKEN", message = "Token invalid or expired")))
      return
    }

    val cfg = ServiceRegistry.oauthConfigs()["microsoft"]
    if (cfg == null || cfg.clientId.isBlank()) {
      call.respondText(
        "Microsoft OAuth 미설정 — Settings → Admin 안 Microsoft OAuth app config 등록 의무 (soltemex_meta DB).",
        status = HttpStatusCode.ServiceUnavailable,
      )
      return
    }

    val clientId    = cfg.clientId
    val redirectUri = cfg.redirectUri

    OAuthRoutes.evictExpiredStates()

    // call.parameters includes query parameters, so ?scope= overrides the constructor's
    // defaultScope.
    val scope = call.parameters["scope"] ?: defaultScope
    val state = OAuthRoutes.generateState()

    // relay mode — state 에 customer callback 인코딩. relay 아니면 plain state 그대로.
    val providerState = if (OAuthRoutes.isRelayUrl(redirectUri)) {
      val publicCallback = OAuthRoutes.resolveBaseUrl(call, "/api/v2/oauth/microsoft/callback")
        ?: (call.request.local.scheme + "://" + call.request.local.serverHost + ":" + call.request.local.serverPort + "/api/v2/oauth/microsoft/callback")
      val encoded = OAuthRoutes.encodeState(state, publicCallback)
      println("[OAUTH-MICROSOFT] relay mode → customer=$publicCallback")
      encoded
    } else state

    // The store is keyed by the plain state in both modes, never by providerState.
    OAuthRoutes.stateStore[state] = OAuthState(userId = userId, projectId = projectId, scopeRequest = scope, redirectUri = redirectUri)

    // tenant = common 로 고정.
    val authorizeUrl = buildString {
      append("${OAuthEndpoints.microsoftLoginUrl}/common/oauth2/v2.0/authorize?")
      append("client_id=${clientId.encodeURLParameter()}&")
      append("redirect_uri=${redirectUri.encodeURLParameter()}&")
      append("response_type=code&")
      append("scope=${scope.encodeURLParameter()}&")
      append("response_mode=query&")
      // Every query value is URL-encoded, and state carries providerState, which may be the
      // relay-encoded form.
      append("prompt=consent&")
      append("state=${providerState.encodeURLParameter()}")
    }

    // Only the first 8 characters of state are logged, and scope only by its length.
    println("[OAUTH-MICROSOFT] /authorize → state=${state.take(8)}... user=$userId scopes=${scope.length}c relay=${OAuthRoutes.isRelayUrl(redirectUri)}")
    call.respondRedirect(authorizeUrl)
  }

}
