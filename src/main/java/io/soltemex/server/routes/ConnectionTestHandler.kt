/*
 * Runs an on-demand connectivity check for an authenticated caller. It reads the JSON body and
 * fills blank fields from a credential in the caller's own list. It then checks the base URL and
 * sends one GET with the configured auth. The outcome is reported as an ApiTestResult. Every
 * outcome, failures included, is wrapped in ApiResponse.success, so callers must read the result's
 * success and status fields. Message language follows the Accept-Language header.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.auth.principal
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.governor.ApiAuthSupport
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * API 연결 테스트 핸들러 — credential 의 baseUrl 에 설정된 인증(authType/authParam/secret)으로
 * 실제 HTTP GET 을 보내 연결·인증을 확인한다.
 *
 * testPath 가 있으면 그 경로로, 없으면 baseUrl 자체를 친다.
 */
internal object ConnectionTestHandler {
    /**
     * Responds exactly once on every path: either the early return for a bad base URL or the
     * single respond after the try/catch.
     */
    suspend fun runPipeline(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = context.call
        // Throws when no UserPrincipal is attached, so the call must be authenticated.
        val principal = call.principal<UserPrincipal>()!!
        // Every field of the JSON body as a trimmed string ("" when the value is JSON null).
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject
            .mapValues { it.value.jsonPrimitive.contentOrNull?.trim() ?: "" }
            .toMutableMap()

        // credentialId supplied alone — hydrate the rest from the platform-registered credential.
        val credId = body["credentialId"]?.takeIf { it.isNotBlank() }
        if (credId != null) {
            val repository = ServiceRegistry.instance.credentialRepository()
            // A non-numeric userId falls back to 0L. The credentialId must appear in the caller's
            // own list before its fields are fetched. With no repository or no match, nothing is
            // filled in.
            val registered = repository
                ?.list(principal.userId.toLongOrNull() ?: 0L, null)
                ?.firstOrNull { it.credentialId == credId }
            val fields = if (registered != null) repository?.findFieldsById(credId) else null
            // Only absent or blank keys are filled, so values sent in the body override the stored
            // ones.
            fields?.forEach { (k, v) -> if (body[k].isNullOrBlank()) body[k] = v }
        }

        // Takes the first two characters, so "ja-JP,en;q=0.8" gives "ja". A missing header or any
        // other prefix, including uppercase "KO", gets English.
        val acceptLang = call.request.headers["Accept-Language"]?.take(2) ?: ""

        fun msg(ko: String, en: String, ja: String) = when (acceptLang) {
            "ko" -> ko
            "ja" -> ja
            else -> en
        }

        val baseUrl = (body["baseUrl"] ?: "").trimEnd('/')
        // A missing baseUrl is "" and fails here. Status 0 means no request was sent.
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            call.respond(
                ApiResponse.success(
                    ApiTestResult(
                        success = false,
                        status = 0,
                        message = msg(
                            "Base URL 은 http:// 또는 https:// 로 시작해야 합니다",
                            "Base URL must start with http:// or https://",
                            "Base URL は http:// または https:// で始めてください"
                        )
                    )
                )
            )
            return
        }

        // Reads from the merged body, so fields filled from the stored credential also drive the
        // auth choice.
        val auth = ApiAuthSupport.resolveAuth(body)
        val testPath = body["testPath"] ?: ""
        val pathPart = if (testPath.isBlank()) "" else if (testPath.startsWith("/")) testPath else "/$testPath"
        var url = baseUrl + pathPart
        if (auth.authType == "QUERY_KEY" && !auth.secret.isNullOrBlank()) {
            val sep = if (url.contains('?')) "&" else "?"
            val key = auth.authParam ?: "key"
            url += "$sep$key=${URLEncoder.encode(auth.secret, "UTF-8")}"
        }

        // Malformed URIs from URI.create, timeouts and I/O errors all land in the catch below and
        // are reported with status 0.
        return try {
            val reqBuilder = java.net.http.HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json, */*")
            // QUERY_KEY and any unlisted authType add no header here; QUERY_KEY was already put
            // into the URL.
            when (auth.authType) {
                "BEARER" -> if (!auth.secret.isNullOrBlank()) reqBuilder.header("Authorization", "Bearer ${auth.secret}")
                "API_KEY_HEADER" -> {
                    val headerName = auth.authParam
                    val headerValue = auth.secret
                    if (!headerName.isNullOrBlank() && !headerValue.isNullOrBlank()) reqBuilder.header(headerName, headerValue)
                }
                "BASIC" -> {
                    // BASIC uses the body's username and password, not the resolved secret. The
                    // header is sent even when both are blank.
                    val u = body["username"] ?: ""
                    val p = body["password"] ?: ""
                    val b64 = Base64.getEncoder().encodeToString("$u:$p".toByteArray(Charsets.UTF_8))
                    reqBuilder.header("Authorization", "Basic $b64")
                }
            }
            // Connect timeout is 10 s and the whole request may take 15 s. NORMAL redirects are
            // followed except an https-to-http downgrade.
            val client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()
            // The response body is discarded; only the final status code is used.
            val resp = client.send(reqBuilder.build(), HttpResponse.BodyHandlers.discarding())
            val code = resp.statusCode()
            // For example, 204 counts as success, 403 gets the auth hint, and 500 or an unfollowed
            // 3xx falls to the generic message.
            when {
                code in 200..299 -> ApiTestResult(
                    success = true,
                    status = code,
                    message = msg("연결 확인 (HTTP $code)", "Connected (HTTP $code)", "接続を確認しました (HTTP $code)")
                )
                code == 401 || code == 403 -> ApiTestResult(
                    success = false,
                    status = code,
                    message = msg(
                        "인증이 거부되었습니다 (HTTP $code) — 인증 방식과 키·토큰을 확인하세요",
                        "Authentication was rejected (HTTP $code) — check the auth type and key/token",
                        "認証が拒否されました (HTTP $code) — 認証方式とキー・トークンを確認してください"
                    )
                )
                code == 404 -> ApiTestResult(
                    success = false,
                    status = code,
                    message = msg(
                        "주소를 찾을 수 없습니다 (HTTP 404) — 확인용 경로에 실제 있는 API 경로를 넣어 보세요",
                        "Not found (HTTP 404) — put an existing API path in the check path",
                        "見つかりません (HTTP 404) — 確認用パスに実在する API パスを入れてください"
                    )
                )
                else -> ApiTestResult(
                    success = false,
                    status = code,
                    message = msg("응답 HTTP $code", "Responded HTTP $code", "応答 HTTP $code")
                )
            }
        } catch (e: Exception) {
            // Exceptions without a message are described by their simple class name.
            val reason = e.message ?: e.javaClass.simpleName
            ApiTestResult(
                success = false,
                status = 0,
                message = msg(
                    "연결 실패: $reason",
                    "Connection failed: $reason",
                    "接続失敗: $reason"
                )
            )
        }.let { call.respond(ApiResponse.success(it)) }
    }

}
