/*
 * Passes a sign-in code from the browser to the desktop app through one process-wide slot. The
 * browser callback validates code and state and stores them with a timestamp. The polling endpoint
 * hands them out only to a caller presenting the same state while the entry is under ten minutes
 * old, then clears the slot. A newer valid callback overwrites any unclaimed one. The token
 * endpoint shares none of this state.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.response.respond
import io.soltemex.server.config.DesktopGuard
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.dto.auth.LoginResponse
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.service.DesktopAccounts
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared by every request. Null means nothing is waiting, and the last valid callback replaces
 * whatever was there.
 */
private val pendingRef = AtomicReference<PendingHandoff?>(null)
/**
 * 10 × 60 × 1000 = 600,000 ms.
 */
private const val PENDING_TTL_MS = 10 * 60 * 1000L
/**
 * Anchored, so the whole value must be 20–128 letters, digits, underscores or hyphens. Quotes and
 * backslashes therefore never reach the hand-built JSON on the pending route.
 */
private val CODE_PATTERN = Regex("^[A-Za-z0-9_-]{20,128}$")
private val STATE_PATTERN = Regex("^[A-Za-z0-9_-]{16,128}$")

/**
 * Desktop sign-in hand-off (desktop mode only, at the root): the browser's sign-in ends at
 * GET /desktop-auth, and the app collects the code once through GET /api/v2/desktop-auth/pending.
 * POST /api/v2/desktop-auth/token issues the app the local account's token (e.g. for the
 * `/oauth/{provider}/authorize?token=` page a browser opens), to callers [DesktopGuard] lets through.
 */
object DesktopAuthRoutesKt2 {
    fun registerRoutes(route: Route) = route.desktopAuthRoutes()
}

fun Route.desktopAuthRoutes() {

    // ── Browser callback (GET) ──
    get("/desktop-auth") {
        // A missing parameter fails the pattern check below, so the response is 400.
        val code = call.request.queryParameters["code"].orEmpty()
        val state = call.request.queryParameters["state"].orEmpty()
        // Only the header's leading tag counts, so "ko-KR,en" is Korean but "en,ko" is English.
        val isKo = call.request.headers["Accept-Language"]?.lowercase()?.startsWith("ko") ?: false
        val isJa = call.request.headers["Accept-Language"]?.lowercase()?.startsWith("ja") ?: false

        val valid = CODE_PATTERN.matches(code) && STATE_PATTERN.matches(state)
        // An invalid callback leaves any existing pending entry untouched.
        if (valid) pendingRef.set(PendingHandoff(code, state, System.currentTimeMillis()))

        // Validity is checked before language, e.g. invalid with Japanese yields the Japanese
        // error text.
        val (title, message) = when {
            !valid && isKo -> "로그인 정보를 받지 못했습니다" to "주소가 올바르지 않습니다. soltemex 앱의 로그인 화면에서 다시 시도해 주세요."
            !valid && isJa -> "ログイン情報を受け取れませんでした" to "URL が正しくありません。soltemex アプリのログイン画面からもう一度お試しください。"
            !valid -> "Sign-in was not received" to "The link is not valid. Please try again from the soltemex app's sign-in screen."
            isKo -> "soltemex 앱으로 로그인을 넘겼습니다" to "앱으로 돌아가세요. 이 창은 닫아도 됩니다."
            isJa -> "soltemex アプリにログインを引き継ぎました" to "アプリに戻ってください。このウィンドウは閉じてかまいません。"
            else -> "Sign-in sent to the soltemex app" to "Return to the app — you can close this window."
        }

        // Title and message come only from the fixed strings above, never from request data.
        val html = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>soltemex</title>
<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;background:#0a0a0f;color:#e9e9f0;font-family:system-ui,sans-serif}
.c{max-width:420px;padding:32px 28px;border:1px solid #2c2c38;border-radius:16px;background:#111118;text-align:center}
h1{font-size:18px;margin:0 0 10px}p{margin:0;color:#a8a8b8;font-size:14px;line-height:1.6}</style></head>
<body><div class="c"><h1>$title</h1><p>$message</p></div></body></html>"""

        val contentType = ContentType.Text.Html.withParameter("charset", "utf-8")
        val statusCode = if (valid) HttpStatusCode.OK else HttpStatusCode.BadRequest
        call.respondText(html, contentType, statusCode)
    }

    // ── Local account token (POST) ──
    post("/api/v2/desktop-auth/token") {
        // Rejected callers get 403 before any account lookup happens.
        if (!DesktopGuard.mayIssueToken(call)) {
            call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Token not issued to this caller")))
            return@post
        }
        // A null account from DesktopAccounts yields 503 rather than a token.
        val user = DesktopAccounts.tokenUser() ?: return@post call.respond(HttpStatusCode.ServiceUnavailable,
            ApiResponse.failure<Unit>(ApiError("PLATFORM_UNAVAILABLE", "Platform store not configured")))
        call.respond(ApiResponse.success(LoginResponse(
            accessToken = JwtConfig.generateToken(user.userId.toString(), JwtConfig.rolesOf(user)),
            expiresIn = JwtConfig.EXPIRES_IN_SECONDS
        )))
    }

    // ── App polling (GET) ──
    get("/api/v2/desktop-auth/pending") {
        val state = call.request.queryParameters["state"].orEmpty()
        val handoff = pendingRef.get()
        // Strictly less than the TTL: stored at 1,000 and read at 601,000 gives 600,000, which is
        // stale.
        val fresh = handoff != null && (System.currentTimeMillis() - handoff.atMs) < PENDING_TTL_MS

        // All four checks must pass, so a mismatched or malformed state just reports nothing
        // pending.
        if (STATE_PATTERN.matches(state) && handoff != null && fresh && handoff.state == state) {
            // Clears only if the slot still holds this entry, so a newer callback stored in
            // between survives.
            pendingRef.compareAndSet(handoff, null) // consume-once
            call.respondText(
                """{"success":true,"data":{"pending":true,"code":"${handoff.code}","state":"${handoff.state}"},"error":null}""",
                ContentType.Application.Json
            )
        } else {
            // Any poll clears a stale entry, but a fresh one with a different state is kept.
            if (handoff != null && !fresh) pendingRef.compareAndSet(handoff, null)
            call.respondText(
                """{"success":true,"data":{"pending":false},"error":null}""",
                ContentType.Application.Json
            )
        }
    }
}
