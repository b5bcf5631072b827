/*
 * Exposes HTTP routes under /wiiivapp that read and change the apps kept by AppInstaller. The
 * routes serve an app's page, title and icon, and list installed apps, with no login; installing
 * and uninstalling need the "auth-jwt" provider. Every route that takes an id checks it against
 * idPattern before it calls AppInstaller. Most blocking AppInstaller calls run on Dispatchers.IO,
 * and the install route also requires desktop mode through isDesktop().
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.request.host
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.config.DesktopGuard2
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

/**
 * WIIIVAPP 설치 HTTP API.
 *
 * - POST /wiiivapp/install (JWT) — { id, title?, html|null }.
 *   html != null → id는 `my-` 형식이어야 한다. html == null → id는 `my-` 형식이 아니어야 한다.
 *   데스크탑에서만 동작한다.
 * - DELETE /wiiivapp/install/{id} (JWT)
 * - GET /wiiivapp/installed
 * - GET /wiiivapp/title/{id} — 설치 앱의 표제(텍스트). 없으면 404.
 * - GET /wiiivapp/icon/{id} — 설치 앱의 icon.png. 없으면 404.
 * - GET /wiiivapp/run/{id}?lang=ko
 *   설치된 앱 페이지를 서빙(인증 없음). 페이지의 `const LANG = 'ko';`를 요청 lang으로 치환해 반환한다.
 */
private val logger = LoggerFactory.getLogger("SoltemexAppInstall")
/**
 * An id is 1 to 40 characters: a lowercase letter or digit first, then lowercase letters, digits
 * or hyphens; "my-abc123" matches, while "-x" and "My" do not.
 */
private val idPattern = Regex("^[a-z0-9][a-z0-9-]{0,39}$")
/**
 * "my-" followed by 6 to 32 lowercase letters or digits, so "my-abc123" matches but "my-ab" and
 * "my-abc-12" do not; any match is at most 35 characters, so it also passes idPattern.
 */
private val myIdPattern = Regex("^my-[a-z0-9]{6,32}$")
/**
 * Compared with html.length, so the limit counts UTF-16 chars, not bytes.
 */
private const val MAX_HTML = 30_000_000

object AppInstallRoutes {
    /**
     * Delegates to the Route extension below so callers can register the routes through this
     * object.
     */
    fun installRoutes(route: Route) = route.installRoutes()
}

fun Route.installRoutes() {
    route("/wiiivapp") {
        // 설치된 앱 페이지 서빙 (인증 없음).
        get("/run/{id}") {
            // A missing id becomes "", which fails idPattern and returns 400.
            val id = call.parameters["id"] ?: ""
            if (!idPattern.matches(id)) { call.respond(HttpStatusCode.BadRequest); return@get }

            // 데스크탑 모드에서는 호스트가 127.0.0.1인 요청만 통과 — 그 밖은 403.
            if (DesktopGuard2.isDesktopMode()) {
                // The host is compared exactly, so a request whose host is "localhost" gets 403
                // even though it may reach the same machine.
                val host = call.request.host()
                if (host != "127.0.0.1") {
                    call.response.status(HttpStatusCode.Forbidden)
                    call.respond("open apps at 127.0.0.1")
                    return@get
                }
            }
            // Truncation happens before filtering, so "en-US" stays "en-US", "e n-US" becomes
            // "en-U", a missing lang becomes "ko", and "12345" becomes "".
            val lang = (call.request.queryParameters["lang"] ?: "ko").take(5)
                .replace(Regex("[^A-Za-z-]"), "")
            val shell = withContext(Dispatchers.IO) { AppInstaller.loadIndexHtml(id) }
            if (shell == null) {
                // A null result from loadIndexHtml is answered with 404.
                call.response.status(HttpStatusCode.NotFound); call.respond("app not found: $id"); return@get
            }
            // 응답을 캐시하지 않게 한다.
            call.response.header(HttpHeaders.CacheControl, "no-store")
            // Every exact occurrence of this text is replaced, and a page without it is served
            // unchanged; the filtered lang cannot contain a quote, so it cannot end the JS string.
            val page = shell.replace(
                "const LANG = 'ko';",
                "const LANG = '" + lang + "';")
            call.respondText(page, ContentType.Text.Html.withCharset(Charsets.UTF_8))
        }

        get("/installed") {
            // The listed apps are wrapped in a JsonArray inside the standard success envelope.
            val arr = withContext(Dispatchers.IO) { AppInstaller.listInstalledApps() }
            call.respond(ApiResponse.success(kotlinx.serialization.json.JsonArray(arr)))
        }

        // 설치된 앱의 표제를 텍스트로 반환. 없으면 404. 인증 없음.
        get("/title/{id}") {
            val id = call.parameters["id"] ?: ""
            if (!idPattern.matches(id)) { call.respond(HttpStatusCode.BadRequest); return@get }
            val title = withContext(Dispatchers.IO) { AppInstaller.resolveTitle(id) }
            if (title == null) { call.respond(HttpStatusCode.NotFound); return@get }
            call.respondText(title, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
        }

        // 설치된 앱의 아이콘 PNG. 없으면 404. 인증 없음.
        get("/icon/{id}") {
            val id = call.parameters["id"] ?: ""
            // An invalid id gives no file, so this route answers 404 instead of the 400 used by
            // the other routes.
            val file = if (idPattern.matches(id))
                File(AppInstaller.appDir(id), "icon.png") else null
            if (file == null || !file.isFile) { call.respond(HttpStatusCode.NotFound); return@get }
            // The whole icon is read into memory on the call's own dispatcher.
            call.respondBytes(file.readBytes(), ContentType.Image.PNG)
        }

        // Only POST and DELETE sit inside this block; the GET routes above need no token.
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {
            post("/install") {
                // 데스크탑이 아니면 DESKTOP_ONLY로 거절한다.
                if (!isDesktop()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(io.soltemex.server.dto.common.ApiError(
                        "DESKTOP_ONLY", "desktop only")))
                    return@post
                }
                // Malformed JSON or a non-object body throws here, outside the runCatching below.
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                // An absent or JSON-null id becomes "" and is rejected.
                val id = body["id"]?.jsonPrimitive?.contentOrNull ?: ""
                // 표제: 앞뒤 공백을 지우고 60자까지. 비어있으면 id로 폴백.
                val title = body["title"]?.jsonPrimitive?.contentOrNull
                    ?.trim()?.take(60)?.ifEmpty { null } ?: id
                // An absent or JSON-null html means the app is installed by id alone.
                val html = body["html"]?.jsonPrimitive?.contentOrNull
                // html != null → id는 my- 형식이어야 한다.
                // html == null → id가 my- 형식이면 거절한다.
                if (!idPattern.matches(id)
                    || (html != null && !myIdPattern.matches(id))
                    || (html == null && myIdPattern.matches(id))
                    || (html != null && html.length > MAX_HTML)
                ) {
                    // Example: {id:"my-abc123", html:"<p>"} passes, {id:"my-abc123"} without html
                    // fails, and {id:"calc", html:"x"} fails.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ApiResponse.failure<Unit>(io.soltemex.server.dto.common.ApiError("BAD_REQUEST", "bad id or html")))
                    return@post
                }
                // 설치는 IO 디스패처에서 실행하고, 예외는 Result로 받는다.
                val result = withContext(Dispatchers.IO) {
                    // Any exception from install becomes a failed Result instead of escaping the
                    // handler.
                    runCatching { AppInstaller.install(id, title, html) }
                }
                result.onSuccess { call.respond(ApiResponse.success(it)) }
                result.onFailure {
                    // Only the exception message is logged, without the stack trace.
                    logger.warn("[WIIIVAPP] install {} failed: {}", id, it.message)
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond(ApiResponse.failure<Unit>(io.soltemex.server.dto.common.ApiError("INSTALL_FAILED", it.message ?: "install failed")))
                }
            }

            delete("/install/{id}") {
                val id = call.parameters["id"] ?: ""
                if (!idPattern.matches(id)) { call.respond(HttpStatusCode.BadRequest); return@delete }
                // The return value of uninstall is ignored, so success is reported whenever it
                // does not throw.
                withContext(Dispatchers.IO) { AppInstaller.uninstall(id) }
                call.respond(ApiResponse.success(kotlinx.serialization.json.JsonObject(mapOf(
                    "id" to kotlinx.serialization.json.JsonPrimitive(id)))))
            }
        }
    }
}
