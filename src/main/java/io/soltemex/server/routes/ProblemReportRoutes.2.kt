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
import io.soltemex.governor.ApiAuthSupport
import io.soltemex.server.config.Edition2
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.report.ProblemReport
import io.soltemex.server.service.AccountService
import io.soltemex.server.service.SoltemexLlmKeyResolver
import io.soltemex.util.LocalFileTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Locale
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("io.soltemex.server.routes.ProblemReportRoutes")

/**
 * One shared client with a 10s connect timeout; each send also sets a 60s request timeout.
 */
private val httpClient: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .build()

/**
 * 문제 리포트.
 *
 * - 미리보기: GET /sessions/{id}/report/preview (쿼리로 옵션)
 * - 전송: POST /sessions/{id}/report → 계정 서버로 전송
 *   - 데스크탑: AccountService 의 access token 으로 전송
 *   - 그 외: 요청의 cloudToken 필드로 전송
 */
fun Route.registerRoutes() {
    route("/sessions") {
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            // ── 미리보기 ──
            get("/{id}/report/preview") {
                // This relies on the authenticate block having set a UserPrincipal.
                val principal = call.principal<UserPrincipal>()!!
                val sessionId = call.parameters["id"]
                    ?: throw IllegalArgumentException("Session ID required")
                // Ownership is checked before any report is built, so a non-owner gets 403 without
                // session data being read.
                if (!ServiceRegistry.sessions().isOwner(principal.userId, sessionId)) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.failure(ApiError("FORBIDDEN", "Not session owner")))
                    return@get
                }
                val q = call.request.queryParameters
                val request = ProblemReportRequest(
                    kind = q["kind"] ?: "turn",
                    turn = q["turn"]?.toIntOrNull(),
                    at = q["at"]?.toLongOrNull(),
                    include = q["include"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
                    locale = q["locale"]
                )
                val report = try {
                    // Report assembly does blocking DB and file I/O. Only InvalidInputException
                    // maps to 400; other exceptions propagate.
                    withContext(Dispatchers.IO) { createReport(sessionId, request) }
                } catch (e: ProblemReport.InvalidInputException) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure(ApiError("INVALID_REPORT", e.message ?: "invalid")))
                    return@get
                }
                call.respond(ApiResponse.success(report.preview))
            }

            // ── 전송 — 계정 서버로 ──
            post("/{id}/report") {
                val principal = call.principal<UserPrincipal>()!!
                val sessionId = call.parameters["id"]
                    ?: throw IllegalArgumentException("Session ID required")
                if (!ServiceRegistry.sessions().isOwner(principal.userId, sessionId)) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.failure(ApiError("FORBIDDEN", "Not session owner")))
                    return@post
                }
                // Any body read or deserialization failure becomes 400 with a fixed message.
                val request = try {
                    call.receive<ProblemReportRequest>()
                } catch (e: Exception) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure(ApiError("INVALID_REPORT", "본문을 읽지 못함")))
                    return@post
                }

                val report = try {
                    withContext(Dispatchers.IO) { createReport(sessionId, request) }
                } catch (e: ProblemReport.InvalidInputException) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure(ApiError("INVALID_REPORT", e.message ?: "invalid")))
                    return@post
                }

                // 토큰 — 데스크탑은 AccountService, 그 외는 요청의 cloudToken 필드
                val token = withContext(Dispatchers.IO) {
                    val fromAccount = if (isDesktop()) AccountService.getAccessToken(ServiceRegistry.accountLink()) else ""
                    // The desktop account token takes precedence. The request's cloudToken is used
                    // only off desktop or when that token is blank.
                    fromAccount.ifBlank { request.cloudToken?.trim().orEmpty() }
                }
                if (token.isBlank()) {
                    call.respond(
                        HttpStatusCode.Unauthorized,
                        ApiResponse.failure(ApiError("ACCOUNT_NOT_LINKED", "Example 계정에 로그인해야 보낼 수 있음"))
                    )
                    return@post
                }

                // The body is compressed once. The same bytes are sent and their size is reported
                // in the response and the log.
                val gz = report.gzipText()

                val resp = withContext(Dispatchers.IO) {
                    try {
                        httpClient.send(
                            HttpRequest.newBuilder()
                                .uri(URI.create(((System.getProperty("SOLTEMEX_ACCOUNT_URL") ?: System.getenv("SOLTEMEX_ACCOUNT_URL"))
                                    ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://accounts.example/api") + "/reports"))
                                .timeout(Duration.ofSeconds(60))
                                .header("Authorization", "Bearer $token")
                                .header("Content-Type", "application/gzip")
                                .POST(HttpRequest.BodyPublishers.ofByteArray(gz))
                                .build(),
                            HttpResponse.BodyHandlers.ofString()
                        )
                    } catch (e: Exception) {
                        logger.warn("[REPORT] account server unreachable: {}", e.message)
                        // A send that throws, for example on timeout or connection failure, yields
                        // null and becomes 502.
                        null
                    }
                }
                if (resp == null) {
                    call.respond(
                        HttpStatusCode.BadGateway,
                        ApiResponse.failure(ApiError("REPORT_SEND_FAILED", "계정 서버에 닿지 못함"))
                    )
                    return@post
                }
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
                        ApiResponse.failure(ApiError(code, "계정 서버 응답 ${resp.statusCode()}"))
                    )
                    return@post
                }
                // 전송 성공 — 응답 본문에서 리포트 id 추출
                val reportId = runCatching {
                    // reportId is null when the body is not a JSON object with an "id", and the
                    // send is still reported as a success.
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

/** 리포트를 조립 — 미리보기/전송 공통. */
private fun createReport(sessionId: String, request: ProblemReportRequest): ProblemReport.ReportOutput {
    val session = ServiceRegistry.sessions().findSession(sessionId)
        ?: throw ProblemReport.InvalidInputException("대화를 찾지 못함")
    val record = ServiceRegistry.sessions().findRecord(sessionId)
    val repo = ServiceRegistry.sessionRepository()

    // 대화 = DB 저장분 + 마지막 저장 이후의 메모리 메시지 병합
    val messages = if (repo != null) {
        val stored = repo.loadSessionMessages(sessionId)
            .map { ProblemReport.ChatMessage(it.role, it.content, it.timestamp, it.metadata) }
        // Messages merge by timestamp. Only in-memory messages strictly newer than the newest
        // stored one are appended, so one with the same timestamp as the last stored message is
        // dropped. With no stored rows, lastStored is 0.
        val lastStored = stored.maxOfOrNull { it.timestamp } ?: 0L
        stored + session.messages.toList()
            .filter { it.timestamp > lastStored }
            .map { ProblemReport.ChatMessage(it.role.name, it.content, it.timestamp, it.metadata) }
    } else {
        session.messages.toList()
            .map { ProblemReport.ChatMessage(it.role.name, it.content, it.timestamp, it.metadata) }
    }

    // With no include parameter, the essential set is used. An explicit include that trims to
    // nothing gives an empty set, not the defaults.
    val include = request.include?.toSet() ?: ProblemReport.essentialInclude

    // 세션 첨부 파일 목록(샌드박스 home/{userPath}/sessions/{sessionId}/) — 목록만
    val userPath = session.lastMessageAt?.toString() ?: record?.userId
    val files = if ("files" in include && userPath != null) {
        val dir = ServiceRegistry.sandboxConfig().sandboxRoot
            .resolve("home").resolve(userPath).resolve("sessions").resolve(sessionId).toFile()
        // The listing is bounded to depth 4 and 500 files. It holds relative paths with '/'
        // separators and byte sizes, and file contents are never read.
        dir.walkTopDown().maxDepth(4).filter { it.isFile }.take(500)
            .map { it.relativeTo(dir).path.replace('\\', '/') to it.length() }
            .toList()
    } else {
        emptyList()
    }

    // known secrets — 마스킹 검증용으로 수집
    val known = buildList {
        // Each secret source is wrapped separately, so a failing source only drops its own
        // secrets. The masker's list is not wrapped, and an error there aborts the report.
        runCatching { addAll(ApiAuthSupport.collectSecrets(session.store.toMap())) }
        runCatching {
            val env = LocalFileTools.commandEnv(sessionId, userPath)
            // Only values of 8 or more characters are collected, so short env values are never
            // treated as known secrets.
            listOf("env:SOLTEMEX_LOCAL_TOKEN", "env:SOLTEMEX_SESSION_TOKEN").forEach { k ->
                env[k]?.let { if (it.length >= 8) add(it) }
            }
        }
        addAll(ServiceRegistry.secretMasker().knownSecrets())
    }

    // 모델 이름 — 세션 store 에 없으면 LLM 키 설정의 모델
    val model = session.store.model ?: runCatching {
        ServiceRegistry.platformRepository()?.let { repo0 ->
            SoltemexLlmKeyResolver.resolve(null, userPath?.toLongOrNull(), repo0)?.model
        }
    }.getOrNull()

    val input = ProblemReport.ReportInput(
        kind = request.kind,
        turn = request.turn,
        at = request.at,
        note = request.note,
        include = include,
        sessionId = sessionId,
        title = record?.title,
        sessionCreatedAt = record?.createdAt,
        locale = request.locale,
        appVersion = BuildInfo.FULL_VERSION,
        platform = runCatching { Edition2.currentEdition.name.lowercase(Locale.ROOT) }.getOrNull(),
        osInfo = "${System.getProperty("os.name", "")} ${System.getProperty("os.version", "")} ${System.getProperty("os.arch", "")}".trim(),
        model = model,
        messages = messages,
        logDir = File(System.getProperty("user.home"), ".soltemex/data/logs"),
        createdAtMillis = runCatching { repo?.getSessionCreatedAt(sessionId) }.getOrNull(), // DB 원본 created_at
        files = files,
        secrets = known
    )
    // Report text passes through the secret masker. The collected known secrets travel in the
    // input for checking the masking.
    return ProblemReport.build(input) { text -> ServiceRegistry.secretMasker().mask(text) }
}
