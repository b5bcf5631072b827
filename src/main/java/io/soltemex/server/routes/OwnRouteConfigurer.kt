/*
 * Registers the "/own" GET and POST handlers for a Google OAuth flow that runs on the caller's own
 * client credentials. GET hands the call to GoogleAccountsHandler. POST requires a logged-in user
 * and takes clientId and clientSecret from a JSON body, or from a stored OAUTH_GOOGLE credential
 * when reuse is asked for. It then checks them, stores an OAuthState under a new state token and
 * returns a Google authorization URL. The token and the fixed relay redirect appear in both the
 * stored state and the URL, so the two must stay in sync.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.soltemex.platform.credential.ServiceType
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal object OwnRouteConfigurer {

    fun configureRoutes(route: Route) {
        route.get("/own") {
            GoogleAccountsHandler().create(this, Unit)
        }

        // 내 주권으로 OAuth — 자기 client_id 직접 등록
        // POST /own — 사용자가 입력한 client_id/secret으로 authorizationUrl 반환
        route.post("/own") handler@{
            val principal = call.principal<UserPrincipal>()
            // projectId may be null and is passed on as it is; only userId is required.
            val projectId = principal?.projectId
            val userId = principal?.userId
            if (userId == null) {
                call.respond(HttpStatusCode.Unauthorized,
                    ApiResponse.failure<Unit>(ApiError("UNAUTHORIZED", "login required")))
                return@handler
            }

            // The body must be a JSON object; malformed JSON or a non-object makes parsing throw,
            // so no response is built here.
            val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            // Missing keys become empty strings after trimming, which the check below rejects
            // unless reuse fills them in.
            var clientId = body["clientId"]?.jsonPrimitive?.content?.trim() ?: ""
            var clientSecret = body["clientSecret"]?.jsonPrimitive?.content?.trim() ?: ""

            // reuse=true: 기존 OAUTH_GOOGLE 자격증명에서 client_id/client_secret 재사용
            val wantReuse = body["reuse"]?.jsonPrimitive?.content == "true"
            // Reuse applies only when no clientId was sent, so a supplied clientId wins even with
            // reuse=true.
            if (wantReuse && clientId.isBlank()) {
                val credStore = ServiceRegistry.credentialStore
                // A non-numeric userId is looked up as -1L, and a missing credential store yields
                // an empty candidate list.
                val creds = credStore?.list(userId.toLongOrNull() ?: -1L, projectId)?.filter {
                    it.serviceType == ServiceType.OAUTH_GOOGLE
                }.orEmpty()

                // 후보 중 client_id/secret 모두 있는 첫항목
                val chosen = creds
                    .mapNotNull { c -> credStore?.getDecrypted(c.credentialId) }
                    .firstOrNull { it["client_id"]?.isNotBlank() == true && it["client_secret"]?.isNotBlank() == true }

                // If no candidate has both a client_id and a client_secret, both become empty and
                // the request fails the check below.
                clientId = chosen?.get("client_id").orEmpty()
                clientSecret = chosen?.get("client_secret").orEmpty()
            }

            // For example, "123.apps.googleusercontent.com" with a non-blank secret passes, while
            // "123" or a blank secret gets 400 INVALID_CLIENT.
            if (!clientId.endsWith(".apps.googleusercontent.com") || clientSecret.isBlank()) {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(
                    ApiError("INVALID_CLIENT", "Enter the OAuth client ID (…apps.googleusercontent.com) and its client secret")
                ))
                return@handler
            }

            // Expired states are dropped before a new one is added, so stale entries do not pile
            // up across requests.
            OAuthRoutes.evictExpiredStates()
            val state = OAuthRoutes.generateState()
            // Only a content of exactly "true" (a JSON true or the string "true") adds the
            // read-only Drive scope; anything else gets the narrower scope.
            val wantDriveRead = body["driveRead"]?.jsonPrimitive?.content == "true"
            val scope = if (wantDriveRead) {
                "openid email https://www.googleapis.com/auth/calendar.events https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/drive.readonly"
            } else {
                "openid email https://www.googleapis.com/auth/calendar.events https://www.googleapis.com/auth/drive.file"
            }

            // 고객 콜백 URL: 포탈 relay가 추출할 URL (state params로 전달)
            val customerCallbackUrl = OAuthRoutes.resolveBaseUrl(call, "/api/v2/oauth/google/callback")
                ?: "${call.request.local.scheme}://${call.request.local.serverHost}:${call.request.local.serverPort}/api/v2/oauth/google/callback"

            // 입력된 creds + 고객 콜백 base URL을 State Store에 저장
            OAuthRoutes.stateStore[state] = OAuthState(
                userId = userId,
                projectId = projectId,
                scopeRequest = scope,
                redirectUri = "https://portal.example/oauth/relay",
                ownClientId = clientId,
                ownClientSecret = clientSecret,
                returnOrigin = customerCallbackUrl.substringBefore("/api/v2/")
            )

            // Every value is URL-encoded, and redirect_uri matches the redirectUri stored in
            // OAuthState. access_type=offline with prompt=consent asks Google for a refresh token
            // each time.
            val authUrl = buildString {
                append("${OAuthEndpoints.googleAccountsUrl}/o/oauth2/v2/auth?")
                append("client_id=${clientId.encodeURLParameter()}&")
                append("redirect_uri=${"https://portal.example/oauth/relay".encodeURLParameter()}&")
                append("response_type=code&")
                append("scope=${scope.encodeURLParameter()}&")
                append("access_type=offline&prompt=consent&")
                append("state=${OAuthRoutes.encodeState(state, customerCallbackUrl).encodeURLParameter()}")
            }

            // The log shows only the first 8 characters of the state and the first 12 of the
            // client ID; the secret is never printed.
            println("[OAUTH-GOOGLE] /own → state=${state.take(8)}... user=$userId client=${clientId.take(12)}… customer=$customerCallbackUrl")

            // The client must list the returned redirectUri as an authorized redirect for Google
            // to accept the URL.
            call.respond(ApiResponse.success(buildJsonObject {
                put("authorizationUrl", authUrl)
                put("redirectUri", "https://portal.example/oauth/relay")
            }))
        }
    }
}
