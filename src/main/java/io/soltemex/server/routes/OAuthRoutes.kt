/*
 * Finishes OAuth connection flows and mounts the provider routes. completeConnection ends a
 * successful connection in one of three ways. In desktop mode it shows a static HTML page.
 * Otherwise it redirects the browser to a frontend page carrying the provider name and credential
 * id, trying a passed base URL before the one in the meta store. OAuthRoutes holds what the
 * provider configurers share: scope strings, a concurrent map of pending states pruned by age, and
 * helpers that build random tokens, pack a payload into a state and infer the public callback URL
 * from headers. registerRoutes adds an admin-only Gmail test endpoint behind JWT auth and hands
 * Google, Microsoft and Kakao to their configurers.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.soltemex.governor.GmailSender
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.util.Base64

suspend fun completeConnection(call: ApplicationCall, provider: String, credentialId: String, baseUrl: String? = null) {
    // Desktop mode: show a success page instead of redirecting
    if (isDesktop()) {
        call.respondText(
            """<!DOCTYPE html>
<html lang="ko">
<head><meta charset="UTF-8"><title>soltemex — 연결 완료</title>
<style>
  body { margin:0; min-height:100vh; display:flex; align-items:center; justify-content:center;
         background:linear-gradient(135deg,#6366f1 0%,#8b5cf6 60%,#ec4899 100%);
         font-family:'Noto Sans KR',-apple-system,BlinkMacSystemFont,sans-serif; color:#fff; }
  .card { text-align:center; }
  .check { font-size:64px; margin-bottom:16px; }
  h1 { font-size:28px; font-weight:700; margin:0 0 8px; }
  p { font-size:16px; opacity:0.85; margin:0; }
</style></head>
<body><div class="card">
  <div class="check">✅</div>
  <h1>연결 완료!</h1>
  <p>이 탭을 닫고 soltemex 앱으로 돌아가세요.</p>
</div></body></html>""",
            ContentType.Text.Html, HttpStatusCode.OK
        )
        // Returning here keeps the redirect branches below from attempting a second response after
        // the page is sent.
        return
    }

    // 1차: 전달받은 baseUrl
    if (!baseUrl.isNullOrBlank()) {
        call.respondRedirect("$baseUrl/settings?tab=connections&oauth=${provider}_connected&cred=$credentialId")
        return
    }
    // 2차: soltemex_meta에 등록된 frontend base URL 폴백
    val frontendUrl = ServiceRegistry.metaStore().frontendBaseUrl()
    // With no stored URL there is nowhere to send the browser, so a 503 plain-text message
    // replaces the redirect.
    if (frontendUrl.isNullOrBlank()) {
        call.respondText("Frontend base URL 미등록 (soltemex_meta DB)", status = HttpStatusCode.ServiceUnavailable)
        return
    }
    call.respondRedirect("$frontendUrl/?oauth=${provider}_connected&cred=$credentialId")
}

/**
 * The OAuth connection routes (Google, Microsoft, Kakao) and the state they share: pending
 * authorization states and the relay helpers. The providers' endpoints are in [OAuthEndpoints].
 */
object OAuthRoutes {
    fun resolveBaseUrl(call: ApplicationCall, suffix: String = "/api/v2/oauth/google/callback"): String? {
        val referer = call.request.headers["Referer"]
        val origin = call.request.headers["Origin"]
        val forwardedHost = call.request.headers["X-Forwarded-Host"]

        val base = when {
            // A non-blank Referer that URI.create rejects makes the whole result null; it does not
            // fall through to Origin.
            !referer.isNullOrBlank() -> try {
                val uri = java.net.URI.create(referer)
                "${uri.scheme}://${uri.authority}"
            } catch (_: Exception) { null }
            !origin.isNullOrBlank() -> origin
            !forwardedHost.isNullOrBlank() -> {
                // Without X-Forwarded-Proto the scheme defaults to http.
                val proto = call.request.headers["X-Forwarded-Proto"] ?: "http"
                "$proto://$forwardedHost"
            }
            else -> null
        }
        return base?.let { "$it$suffix" }
    }

    /**
     * This is a plain substring test, so any URL containing /oauth/relay anywhere matches,
     * including inside a query string.
     */
    fun isRelayUrl(s: String): Boolean = s.contains("/oauth/relay")

    // ── OAuth Relay ──────────────────────────────────────────────────────
    const val relayUrl = "https://auth.example/oauth/relay"

    // Google OAuth 기본 scope
    const val googleScopes = "openid email https://www.googleapis.com/auth/calendar.events https://www.googleapis.com/auth/drive.file"

    const val driveReadonlyScope = "https://www.googleapis.com/auth/drive.readonly"

    // 대기 중인 OAuth state 저장소
    internal val stateStore = java.util.concurrent.ConcurrentHashMap<String, OAuthState>()
    /**
     * 10 × 60 × 1000 = 600000 ms. Entries are removed only when evictExpiredStates runs, compared
     * against OAuthState.createdAt.
     */
    private const val stateTtlMillis = 10 * 60 * 1000L  // 10 minutes


    // Gmail·Calendar·Drive scope 목록
    val gmailScopes = listOf(
        "https://www.googleapis.com/auth/userinfo.email",
        "https://www.googleapis.com/auth/userinfo.profile",
        "https://www.googleapis.com/auth/gmail.readonly",
        "https://www.googleapis.com/auth/gmail.send",
        "https://www.googleapis.com/auth/calendar.events",
        "https://www.googleapis.com/auth/drive.file"
    ).joinToString(" ")

    // 형식: nonce.<base64url(payload)>
    fun encodeState(nonce: String, payload: String): String {
        // toByteArray defaults to UTF-8, and URL-safe Base64 without padding keeps the result to
        // letters, digits, '-' and '_'. For example, payload "ab" becomes "YWI", so nonce "n"
        // yields "n.YWI".
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())
        return "$nonce.$encoded"
    }

    fun generateState(): String {
        // 32 bytes encode to 43 characters without padding (256 bits / 6, rounded up). The
        // alphabet has no dot, so such a token can serve as the nonce in encodeState.
        val bytes = ByteArray(32)
        java.security.SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun evictExpiredStates() {
        val now = System.currentTimeMillis()
        // The test is strictly greater, so an entry exactly 600000 ms old survives this pass.
        // removeIf works on the live map while other requests may be adding states.
        stateStore.entries.removeIf { now - it.value.createdAt > stateTtlMillis }
    }

    fun registerRoutes(route: Route) {

        // JWT-authenticated endpoints
        route.authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            // ── Gmail 테스트 발송 엔드포인트 (admin 전용) ──────
            get("/oauth/test-mail") {
                val principal = call.authentication.principal<UserPrincipal>()!!
                // The check is an exact, case-sensitive match on "admin". The 403 status is set
                // before the failure body is sent.
                if (!principal.roles.contains("admin")) {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond(ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Admin only")))
                    return@get
                }
                val to = call.parameters["to"] ?: "test-recipient@mail.example"
                val subject = call.parameters["subject"] ?: "soltemex Gmail API test"
                val body = call.parameters["body"] ?: "OAuth relay를 통한 Gmail API 발송 테스트입니다."
                // orgId is the user id parsed as a Long, or null when that id is not numeric.
                val result = GmailSender.send(to, subject, body, orgId = principal.userId.toLongOrNull())
                if (result.isSuccess) {
                    // The JSON is built by hand. Double quotes in the detail are
                    // backslash-escaped, and a null detail falls back to "sent".
                    call.respondText(
                        """{"success":true,"detail":"${result.getOrNull()?.replace("\"", "\\\"") ?: "sent"}"}""",
                        ContentType.Application.Json
                    )
                } else {
                    // The message is quote-escaped first and then cut to 500 characters; a missing
                    // exception or message gives "unknown".
                    val err = result.exceptionOrNull()?.message?.replace("\"", "\\\"")?.take(500) ?: "unknown"
                    call.respondText(
                        """{"success":false,"error":"$err"}""",
                        ContentType.Application.Json, HttpStatusCode.InternalServerError
                    )
                }
            }
        } // end JWT-authenticated endpoints

        // ── Google OAuth ────────────────────────
        route.route("/oauth/google", AuthorizeRouteConfigurer.instance)

        // ── Microsoft OAuth ──────────────────────────────────────
        val microsoftScopes = listOf(
            "User.Read",
            "Chat.ReadWrite",
            "ChannelMessage.Send",
            "Team.ReadBasic.All",
            "Channel.ReadBasic.All",
            "Mail.Send",
            "Calendars.ReadWrite",
            "offline_access"
        ).joinToString(" ")

        // The Microsoft scopes are joined into one space-separated string. offline_access is the
        // Microsoft identity platform scope for obtaining refresh tokens.
        route.route("/oauth/microsoft", MicrosoftRouteConfigurer(microsoftScopes))

        // ── Kakao OAuth ────────────────────────────────────────────
        route.route("/oauth/kakao", KakaoRouteConfigurer("talk_message"))
    }
}
