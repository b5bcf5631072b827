/*
 * Serves two problem-report endpoints under /sessions: a preview that returns the built report's
 * preview, and a send that gzips the built report and posts it to the account server. Both
 * handlers first check that the caller owns the session, then run buildReport on the IO
 * dispatcher. buildReport gathers messages, a file listing, secrets, the model and environment
 * details into one ProblemReportBuilder.Input. The send path then resolves a bearer token,
 * forwards the gzip through the shared HttpClient and maps the upstream status onto its own error
 * codes.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.BuildInfo
import io.soltemex.governor.ApiAuthVault
import io.soltemex.server.config.Edition
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.report.ProblemReportBuilder
import io.soltemex.server.service.AccountService
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.util.LocalFileTools
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("io.soltemex.server.routes.ProblemReportRoutes")
/**
 * One client is shared by every send. The 10-second limit covers only connecting; each request
 * also sets its own 60-second timeout.
 */
private val httpClient: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .build()

/**
 * The account server reports go to; `SOLTEMEX_ACCOUNT_URL` (system property or environment) points
 * it elsewhere (e.g. the local stand-in).
 */
private val reportServer: String
    get() = (System.getProperty("SOLTEMEX_ACCOUNT_URL") ?: System.getenv("SOLTEMEX_ACCOUNT_URL"))
        ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://accounts.example/api"

/**
 * 문제 리포트.
 *
 * - 미리보기: GET /sessions/{id}/report/preview (쿼리로 옵션)
 * - 전송: POST /sessions/{id}/report → 계정 서버로 전송
 *   - 데스크탑: AccountService 의 access token 으로 전송
 *   - 그 외: 요청의 cloudToken 필드로 전송
 */
object ProblemReportRoutes {
    /**
     * FirstSuccessful lets either the JWT provider or the API-key provider admit the caller, and
     * both routes sit inside that block.
     */
    fun registerRoutes(route: Route) = with(route) { route("/sessions") {
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            // ── 미리보기 ──
            get("/{id}/report/preview") {
                // This relies on the authenticate block having set a UserPrincipal.
                val principal = call.principal<UserPrincipal>()!!
                // A missing id is thrown rather than answered here.
                val sessionId = call.parameters["id"]
                    ?: throw IllegalArgumentException("Session ID required")
                // Ownership is checked before any session data is read, so a non-owner gets 403
                // and no report is built.
                if (!ServiceRegistry.sessionManager.isOwner(principal.userId, sessionId)) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner")))
                    return@get
                }
                val q = call.request.queryParameters
                // The query string fills the same request type as the POST body. Non-numeric turn
                // or at values become null instead of an error. include "a, ,b" gives ["a","b"],
                // while include= gives an empty list. An empty list is not null, so buildReport
                // uses an empty set instead of DEFAULT_ITEMS.
                val request = ProblemReportRequest(
                    kind = q["kind"] ?: "turn",
                    turn = q["turn"]?.toIntOrNull(),
                    at = q["at"]?.toLongOrNull(),
                    include = q["include"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
                    locale = q["locale"]
                )
                // Only InvalidRequest becomes a 400; any other failure while building propagates
                // out of the handler.
                val report = try {
                    withContext(Dispatchers.IO) { buildReport(sessionId, request) }
                } catch (e: ProblemReportBuilder.InvalidRequest) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_REPORT", e.message ?: "invalid")))
                    return@get
                }
                call.respond(ApiResponse.success(report.preview))
            }

            // ── 전송 — 계정 서버로 ──
            post("/{id}/report") {
                val principal = call.principal<UserPrincipal>()!!
                val sessionId = call.parameters["id"]
                    ?: throw IllegalArgumentException("Session ID required")
                if (!ServiceRegistry.sessionManager.isOwner(principal.userId, sessionId)) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Not session owner")))
                    return@post
                }
                // Any deserialization failure gets the same fixed 400, without the parser's
                // message.
                val request = try {
                    call.receive<ProblemReportRequest>()
                } catch (e: Exception) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_REPORT", "본문을 읽지 못함")))
                    return@post
                }

                val report = try {
                    withContext(Dispatchers.IO) { buildReport(sessionId, request) }
                } catch (e: ProblemReportBuilder.InvalidRequest) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_REPORT", e.message ?: "invalid")))
                    return@post
                }

                // 토큰 — 데스크탑은 AccountService, 그 외는 요청의 cloudToken 필드
                val token = withContext(Dispatchers.IO) {
                    // On desktop the AccountService token wins; if it is blank, the trimmed
                    // cloudToken from the body is used. On other editions the body field is the
                    // only source.
                    val fromAccount = if (isDesktop()) AccountService.getAccessToken(ServiceRegistry.accountLink()) else ""
                    fromAccount.ifBlank { request.cloudToken?.trim().orEmpty() }
                }
                // Sending is refused before any network call when no token was found.
                if (token.isBlank()) {
                    call.respond(
                        HttpStatusCode.Unauthorized,
                        ApiResponse.failure<Unit>(ApiError("ACCOUNT_NOT_LINKED", "Example 계정에 로그인해야 보낼 수 있음"))
                    )
                    return@post
                }

                // The gzip is built once, and its size is reused in the log line and the response.
                val gz = report.gzip()

                val resp = withContext(Dispatchers.IO) {
                    // Any exception from the send, such as a connect failure or the 60-second
                    // timeout, becomes null and is answered with 502.
                    try {
                        httpClient.send(
                            HttpRequest.newBuilder()
                                .uri(URI.create("$reportServer/reports"))
                                .timeout(Duration.ofSeconds(60))
                                .header("Authorization", "Bearer $token")
                                .header("Content-Type", "application/gzip")
                                .POST(HttpRequest.BodyPublishers.ofByteArray(gz))
                                .build(),
                            HttpResponse.BodyHandlers.ofString()
                        )
                    } catch (e: Exception) {
                        logger.warn("[REPORT] account server unreachable: {}", e.message)
                        null
                    }
                }
                if (resp == null) {
                    call.respond(
                        HttpStatusCode.BadGateway,
                        ApiResponse.failure<Unit>(ApiError("REPORT_SEND_FAILED", "계정 서버에 닿지 못함"))
                    )
                    return@post
                }
                // Status mapping examples: 429 returns status 429 with REPORT_DAILY_LIMIT, 401
                // returns 401 with ACCOUNT_NOT_LINKED, and 503 returns 502 with
                // REPORT_SEND_FAILED. A 3xx also ends up as 502, because the client keeps the
                // default of not following redirects.
                if (resp.statusCode() !in 200..299) {
                    val code = when (resp.statusCode()) {
                        401 -> "ACCOUNT_NOT_LINKED"
                        429 -> "REPORT_DAILY_LIMIT"
                        413 -> "REPORT_TOO_LARGE"
                        else -> "REPORT_SEND_FAILED"
                    }
                    // Only the first 8 characters of the session id are logged.
                    logger.warn("[REPORT] session={} account server status {}", sessionId.take(8), resp.statusCode())
                    call.respond(
                        HttpStatusCode.fromValue(if (resp.statusCode() in 400..499) resp.statusCode() else 502),
                        ApiResponse.failure<Unit>(ApiError(code, "계정 서버 응답 ${resp.statusCode()}"))
                    )
                    return@post
                }
                // 전송 성공 — 응답 본문에서 리포트 id 추출
                val reportId = runCatching {
                    // If the body is not JSON or has no id, reportId is null and the send still
                    // counts as a success. In that case the response carries a JSON null.
                    Json.parseToJsonElement(resp.body()).jsonObject["id"]?.jsonPrimitive?.content
                }.getOrNull()
                logger.info("[REPORT] session={} kind={} sent id={} gzip={}B", sessionId.take(8), request.kind, reportId, gz.size)
                call.respond(ApiResponse.success(buildJsonObject {
                    put("reportId", reportId)
                    put("gzipBytes", gz.size)
                }))
            }
        }
    }
}
}

// 세션 대화·파일·환경 정보를 모아 ProblemReportBuilder 로 보고서를 만든다.
private fun buildReport(sessionId: String, req: ProblemReportRequest): ProblemReportBuilder.Built {
    // A session with no runtime yields InvalidRequest, which both routes answer with 400.
    // sessionInfo, in contrast, may be null.
    val runtime = SoltemexRegistry.sessionManager.getSession(sessionId)
        ?: throw ProblemReportBuilder.InvalidRequest("대화를 찾지 못함")
    val sessionInfo = SoltemexRegistry.sessionManager.getSessionInfo(sessionId)
    val store = SoltemexRegistry.sessionStore

    // 메시지: SessionStore 기록 + 그보다 최신인 런타임 history tail.
    val messages = if (store != null) {
        // Store messages keep their role string as stored, while runtime messages use the enum
        // name.
        val fromStore = store.loadMessages(sessionId).map {
            ProblemReportBuilder.Message(it.role, it.content, it.timestamp, it.metadata)
        }
        // Only history entries strictly newer than the newest stored message are appended. For
        // example, with a store max of 1000 and history at 900, 1000 and 1100, only 1100 is added.
        // An empty store gives 0, so every history entry with a positive timestamp is added.
        val storeMaxTs = fromStore.maxOfOrNull { it.timestamp } ?: 0L
        // toList takes a snapshot, so the filter works on a fixed copy of the history.
        val tail = runtime.history.toList()
            .filter { it.timestamp > storeMaxTs }
            .map { ProblemReportBuilder.Message(it.role.name, it.content, it.timestamp, it.metadata) }
        fromStore + tail
    } else {
        runtime.history.toList().map {
            ProblemReportBuilder.Message(it.role.name, it.content, it.timestamp, it.metadata)
        }
    }

    // A null include selects DEFAULT_ITEMS. Any explicit list, even an empty one, replaces the
    // defaults, and duplicates collapse into one entry.
    val items = req.include?.toSet() ?: ProblemReportBuilder.DEFAULT_ITEMS

    // files 목록 — SandboxManager 경로 규약 /home/{userId}/sessions/{sessionId}/ 아래, 최대 500개.
    val userId = runtime.userId?.toString() ?: sessionInfo?.userId
    val files = if ("files" in items && userId != null) {
        val sessionDir = SoltemexRegistry.sandboxManager.sandboxRoot
            .resolve("home").resolve(userId).resolve("sessions").resolve(sessionId).toFile()
        // The session directory is depth 0, so files up to four levels below it are listed. The
        // first 500 files in walk order are kept, each as a forward-slash relative path paired
        // with its byte length.
        sessionDir.walkTopDown()
            .maxDepth(4)
            .filter { it.isFile }
            .take(500)
            .map { f ->
                f.relativeTo(sessionDir).path.replace('\\', '/') to f.length()
            }
            .toList()
    } else emptyList()

    // These values go to the builder as extraSecrets. Each of the first two sources is wrapped so
    // that its failure only drops its own values.
    val secrets = mutableListOf<String>()
    runCatching { secrets += ApiAuthVault.secrets(runtime.context.serviceProfiles) }
    runCatching {
        val env = LocalFileTools.commandEnv(sessionId, userId)
        for (key in listOf("env:SOLTEMEX_LOCAL_TOKEN", "env:SOLTEMEX_SESSION_TOKEN")) {
            // Token values shorter than 8 characters are not added.
            env[key]?.takeIf { it.length >= 8 }?.let { secrets += it }
        }
    }
    // Unlike the two sources above, this one is not wrapped, so a throw here aborts the report.
    secrets += SoltemexRegistry.conversationalGovernor.sensitiveTokens

    // The result is null both when there is no store and when the lookup throws.
    val credits = runCatching { store?.sessionCredits(sessionId) }.getOrNull()

    // model — 세션의 lastVmaModel, 없으면 사용자 LLM 설정의 governorModel (조회 실패 시 null).
    val model = runtime.context.lastVmaModel
        ?: runCatching {
            // The result is null when there is no platform store, when nothing resolves or when
            // resolving throws.
            SoltemexRegistry.platformStore?.let { ps ->
                LlmKeyResolver.resolve(null, userId?.toLongOrNull(), ps)?.governorModel
            }
        }.getOrNull()

    // The edition is null if looking it up throws. The platform string is trimmed, so missing
    // system properties leave no outer spaces.
    val input = ProblemReportBuilder.Input(
        kind = req.kind,
        turn = req.turn,
        at = req.at,
        note = req.note,
        include = items,
        sessionId = sessionId,
        title = sessionInfo?.title,
        sessionCreatedAt = sessionInfo?.createdAt,
        locale = req.locale,
        appVersion = BuildInfo.FULL_VERSION,
        edition = runCatching { Edition.current().name.lowercase() }.getOrNull(),
        platform = "${System.getProperty("os.name", "")} ${System.getProperty("os.version", "")} ${System.getProperty("os.arch", "")}".trim(),
        model = model,
        messages = messages,
        logDir = File(System.getProperty("user.home"), ".soltemex/data/logs"),
        sessionCredits = credits,
        files = files,
        extraSecrets = secrets,
    )
    // The governor's translate is passed as the builder's translation callback.
    return ProblemReportBuilder.build(input) { SoltemexRegistry.conversationalGovernor.translate(it) }
}
