package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.BuildInfo
import io.soltemex.governor.ApiAuthVault
import io.soltemex.server.config.Edition
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.report.ProblemReportBuilder
import io.soltemex.server.service.LlmKeyResolver
import io.soltemex.util.LocalFileTools
import org.slf4j.LoggerFactory
import java.io.File
import java.net.http.HttpClient
import java.time.Duration

private val log = LoggerFactory.getLogger("io.soltemex.server.routes.ProblemReportRoutes")
private val reportHttp: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10)).build()

fun Route.problemReportRoutes() {
    route("/sessions") {
        sessionRoutes()
    }
}

// 세션 대화·파일·환경 정보를 모아 ProblemReportBuilder 로 보고서를 만든다.
private fun buildReport(sessionId: String, req: ProblemReportRequest): ProblemReportBuilder.Built {
    // An unknown session id is rejected as an invalid request.
    val runtime = SoltemexRegistry.sessionManager.getSession(sessionId)
        ?: throw ProblemReportBuilder.InvalidRequest("대화를 찾지 못함")
    val sessionInfo = SoltemexRegistry.sessionManager.getSessionInfo(sessionId)
    val store = SoltemexRegistry.sessionStore

    // 메시지: SessionStore 기록 + 그보다 최신인 런타임 history tail.
    val messages = if (store != null) {
        val fromStore = store.loadMessages(sessionId).map {
            ProblemReportBuilder.Message(it.role, it.content, it.timestamp, it.metadata)
        }
        // An empty store gives 0, so the whole runtime history is appended; otherwise only entries
        // strictly newer than the latest stored one are added, which avoids duplicates.
        val storeMaxTs = fromStore.maxOfOrNull { it.timestamp } ?: 0L
        val tail = runtime.history.toList()
            .filter { it.timestamp > storeMaxTs }
            .map { ProblemReportBuilder.Message(it.role.name, it.content, it.timestamp, it.metadata) }
        fromStore + tail
    } else {
        runtime.history.toList().map {
            ProblemReportBuilder.Message(it.role.name, it.content, it.timestamp, it.metadata)
        }
    }

    // A null include falls back to DEFAULT_ITEMS, while an empty list stays an empty set.
    val items = req.include?.toSet() ?: ProblemReportBuilder.DEFAULT_ITEMS

    // files 목록 — SandboxManager 경로 규약 /home/{userId}/sessions/{sessionId}/ 아래, 최대 500개.
    val userId = runtime.userId?.toString() ?: sessionInfo?.userId
    val files = if ("files" in items && userId != null) {
        val sessionDir = SoltemexRegistry.sandboxManager.sandboxRoot
            .resolve("home").resolve(userId).resolve("sessions").resolve(sessionId).toFile()
        // The walk is lazy and filter runs before take, so it stops after 500 regular files, at
        // most four levels deep.
        sessionDir.walkTopDown()
            .maxDepth(4)
            .filter { it.isFile }
            .take(500)
            .map { f ->
                ProblemFileSummary(
                    relativePath = f.relativeTo(sessionDir).path.replace('\\', '/'),
                    sizeBytes = f.length(),
                    modifiedMs = f.lastModified(),
                )
            }
            .toList()
    } else emptyList()

    val secrets = mutableListOf<String>()
    // Each secret source sits in its own runCatching, so one failing lookup leaves the others and
    // the report intact.
    runCatching { secrets += ApiAuthVault.secrets(runtime.context.serviceProfiles) }
    runCatching {
        val env = LocalFileTools.commandEnv(sessionId, userId)
        for (key in listOf("env:SOLTEMEX_LOCAL_TOKEN", "env:SOLTEMEX_SESSION_TOKEN")) {
            // Only tokens of at least 8 characters are collected; shorter or missing values are
            // skipped.
            env[key]?.takeIf { it.length >= 8 }?.let { secrets += it }
        }
    }
    secrets += SoltemexRegistry.conversationalGovernor.sensitiveTokens

    // A failed credits lookup yields null instead of failing the report.
    val credits = runCatching { store?.sessionCredits(sessionId) }.getOrNull()

    // model — 세션의 lastVmaModel, 없으면 사용자 LLM 설정의 governorModel (조회 실패 시 null).
    val model = runtime.context.lastVmaModel
        ?: runCatching {
            SoltemexRegistry.platformStore?.let { ps ->
                LlmKeyResolver.resolve(null, userId?.toLongOrNull(), ps)?.governorModel
            }
        }.getOrNull()

    val input = ProblemReportBuilder.Input(
        kind = req.kind,
        turn = req.turn,
        at = req.at,
        note = req.note,
        include = items,
        sessionId = sessionId,
        sessionTitle = sessionInfo?.title,
        sessionCreatedAt = sessionInfo?.createdAt,
        requesterLocale = req.locale,
        soltemexVersion = BuildInfo.FULL_VERSION,
        edition = runCatching { Edition.current().name.lowercase() }.getOrNull(),
        os = "${System.getProperty("os.name", "")} ${System.getProperty("os.version", "")} ${System.getProperty("os.arch", "")}".trim(),
        model = model,
        messages = messages,
        consoleLogDir = File(System.getProperty("user.home"), ".soltemex/data/logs"),
        credits = credits,
        files = files,
        sensitiveTokens = secrets,
    )
    return ProblemReportBuilder.build(input, sessionUsageInspector)
}
