package io.soltemex.server.config

import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.application.log
import io.ktor.server.http.content.ignoreFiles
import io.ktor.server.http.content.singlePageApplication
import io.ktor.server.http.content.staticFiles
import io.ktor.server.plugins.callloging.CallLogging
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.soltemex.BuildInfo
import io.soltemex.server.routes.AiSessionRoutes
import io.soltemex.server.routes.AiaRoutes
import io.soltemex.server.routes.AccessGate
import io.soltemex.server.routes.AppInstallRoutes
import io.soltemex.server.routes.CloudProxyRoutes
import io.soltemex.server.routes.CreationsApi
import io.soltemex.server.routes.DesktopAuthRoutesKt2
import io.soltemex.server.routes.ExecTokenAuthenticator
import io.soltemex.server.routes.GalleryRoutes
import io.soltemex.server.routes.JobRoutes
import io.soltemex.server.routes.LlmRoutes
import io.soltemex.server.routes.McpRoutes
import io.soltemex.server.routes.PlanRoutes
import io.soltemex.server.routes.ProblemReportRoutes
import io.soltemex.server.routes.RouteGroupA
import io.soltemex.server.routes.RouteGroupAd
import io.soltemex.server.routes.RouteGroupAl
import io.soltemex.server.routes.RouteGroupAo
import io.soltemex.server.routes.RouteGroupAs
import io.soltemex.server.routes.RouteGroupAt
import io.soltemex.server.routes.RouteGroupC
import io.soltemex.server.routes.RouteGroupD
import io.soltemex.server.routes.RouteGroupE
import io.soltemex.server.routes.RouteGroupF
import io.soltemex.server.routes.RouteGroupG
import io.soltemex.server.routes.RouteGroupH
import io.soltemex.server.routes.RouteGroupJ
import io.soltemex.server.routes.RouteGroupJ2
import io.soltemex.server.routes.RouteGroupK2
import io.soltemex.server.routes.RouteGroupL2
import io.soltemex.server.routes.RouteGroupM
import io.soltemex.server.routes.RouteGroupM2
import io.soltemex.server.routes.RouteGroupN
import io.soltemex.server.routes.RouteGroupN2
import io.soltemex.server.routes.RouteGroupP
import io.soltemex.server.routes.RouteGroupP2
import io.soltemex.server.routes.RouteGroupQ
import io.soltemex.server.routes.RouteGroupQ2
import io.soltemex.server.routes.RouteGroupR
import io.soltemex.server.routes.RouteGroupR2
import io.soltemex.server.routes.RouteGroupS2
import io.soltemex.server.routes.RouteGroupV2
import io.soltemex.server.routes.RouteGroupX
import io.soltemex.server.routes.RouteGroupY
import io.soltemex.server.routes.RouteGroupZ
import io.soltemex.server.routes.SandboxRoutes
import io.soltemex.server.routes.SessionVectorStore
import io.soltemex.server.routes.TerminalRoutes
import org.slf4j.LoggerFactory
import org.slf4j.event.Level
import java.io.File

private val LOG = LoggerFactory.getLogger("io.soltemex.server.config.Routing")

/**
 * 모든 REST 라우트 그룹 등록.
 */
fun configureRouting(application: Application) {
    // Every call is logged at INFO, uncoloured: colouring installs jansi's console streams in place
    // of System.out/err, which would cut main()'s copy of the console into the engine log.
    application.install(CallLogging) {
        level = Level.INFO
        disableDefaultColors()
    }

    // dist/ 폴더 탐색 (SPA 서빙용)
    val frontendDir = findFrontendDir()
    if (frontendDir != null) {
        // The absolute path is logged, so a relative working-directory dist/ still shows where it
        // resolved.
        application.log.info("[SPA] Serving frontend from: {}", frontendDir.absolutePath)
    }

    application.routing {
        // "/" returns the version text only when there is no frontend. Otherwise the SPA fallback
        // answers it.
        if (frontendDir == null) {
            get("/") { call.respondText("soltemex ${BuildInfo.FULL_VERSION} API") }
        }

        // ================================================================
        // Exec Token Auth — 인증 필터
        // ================================================================
        ExecTokenAuthenticator.registerRoutes(this)

        // ================================================================
        // /api/v2
        // ================================================================
        route("/api/v2") {
            // Core engine — 실행/탐색/권한/Deck/Forge/Sandbox
            RouteGroupD.registerRoutes(this)
            RouteGroupN2.registerRoutes(this) // 불변식/안전 명세/테더
            RouteGroupE.registerRoutes(this)
            RouteGroupR2.registerRoutes(this) // Forge Catalog + 문서 검색 + 프로젝트 변환
            // WQS v2 — 감사/승인/롤백/세션/실행이력/증거/변이슬롯
            AccessGate.registerRoutes(this)
            RouteGroupJ.registerRoutes(this) // 유저/플랜/구독/계정/사용량 조회
            RouteGroupV2.registerRoutes(this) // Intent Pipeline
            AiSessionRoutes.registerRoutes(this) // AI 타임라인 세션 영속화
            ProblemReportRoutes.registerRoutes(this)
            SandboxRoutes.registerSessionRoutes(this) // Sandbox Session + Ephemeral Access
            RouteGroupN.registerRoutes(this)
            TerminalRoutes.registerRoutes(this) // 터미널 실행 엔진 (WebSocket)
            RouteGroupP2.registerRoutes(this) // Sandbox Aria Execute (코드 실행)
            RouteGroupP.registerRoutes(this)
            JobRoutes.installJobRoutes(this) // Job v2 — 장시간 작업 구독
            RouteGroupY.registerRoutes(this) // Scenario Driver CRUD
            RouteGroupX.registerRoutes(this) // Scenario 실행/조회
            // LLM Capability Hub — 모델 레지스트리/Provider 상태/모델 조회
            LlmRoutes.registerRoutes(this)
            RouteGroupL2.registerRoutes(this) // Gemini Chat + Gemini Live 프록시
            // WebSocket
            RouteGroupF.registerRoutes(this) // WebSocket 이벤트 스트림
            RouteGroupJ2.registerRoutes(this) // DAG Task 실시간 진행률 WebSocket
            // Admin
            RouteGroupQ.registerRoutes(this)
            RouteGroupS2.registerRoutes(this)
            // Share / Access / Collaborator / Delivery
            RouteGroupAt.registerRoutes(this)
            RouteGroupAd.registerRoutes(this)
            // Zone
            RouteGroupZ.registerRoutes(this)
            // Generation Pipeline
            RouteGroupM2.registerRoutes(this)
            SessionVectorStore.registerRoutes(this)
            // Project Deploy
            RouteGroupK2.registerRoutes(this)
            // MCP Server
            McpRoutes.registerRoutes(this)
            // Creations CRUD (Project Manager)
            CreationsApi.registerRoutes(this)
            // Creation Engine
            RouteGroupR.registerRoutes(this)
            // Independent Deliverables — 정제본 / 실행기록(log.soltemex) / 검증기록(verify.soltemex)
            RouteGroupQ2.registerRoutes(this)
            // Plan
            PlanRoutes.registerRoutes(this)
            // Catalog Market — MCP 스킬 마켓
            RouteGroupG.registerRoutes(this)
            // Tools Market — XMcp 도구 등록 + 사용자별 ENABLE/DISABLE 카탈로그
            RouteGroupAo.registerRoutes(this)
            // Share Consent + PEF
            RouteGroupH.registerRoutes(this)
            RouteGroupM.registerRoutes(this)
            RouteGroupAl.registerRoutes(this)
            // Cloud API Proxy (X-Exec-Token 인증)
            CloudProxyRoutes.registerRoutes(this)
            // DPOD 레지스트리 — 장기 등록 데이터 접근점
            RouteGroupAs.registerRoutes(this)
            // AppInstall — IntentionHash 기반 AI App 설치
            AppInstallRoutes.installRoutes(this)

            // Gallery — 설치형 템플릿 + 갤러리 최초 실행 API
            GalleryRoutes.register(this)

            // aialoader — aria.json 임포트 + 공유 패키지 업로드 파이프라인
            AiaRoutes.register(this)

            // RouteGroupA and RouteGroupC are registered only outside desktop mode. On desktop,
            // their paths under /api/v2 do not exist.
            if (!isDesktop()) {
                RouteGroupA.registerRoutes(this)
                RouteGroupC.registerRoutes(this)
            }
        }

        // Share Landing Page (브라우저에서 직접 접근)
        SandboxRoutes.registerShareRoutes(this)

        // Desktop 전용 — Clerk OAuth 로그인 + JWT 교환
        if (isDesktop()) {
            // Registered at the root, not under /api/v2, and only in desktop mode.
            DesktopAuthRoutesKt2.registerRoutes(this)
        }

        // ================================================================
        // SPA Static File Serving
        // dist/ 폴더가 있으면 프론트엔드 서빙, 없으면 "/" 에서 API 텍스트 응답
        // ================================================================
        if (frontendDir != null) {
            // assets/ 정적 파일 서빙
            staticFiles("/assets", File(frontendDir, "assets"))

            // SPA fallback: /api/*, /pline/*, /assets/* 아닌 모든 경로 → index.html
            singlePageApplication {
                // Files come from the dist/ directory on disk, not from the classpath.
                useResources = false
                filesPath = frontendDir.absolutePath
                // Any path that matches no file or route is answered with this page, so
                // client-side routes load the app.
                defaultPage = "index.html"
                // Excluded prefixes get no index.html fallback, so an unknown API or asset URL
                // yields a not-found response instead of HTML.
                ignoreFiles { path ->
                    path.startsWith("/api/")
                    || path.startsWith("/pline/")
                    || path.startsWith("/assets/")
                }
            }
        }
    }
}

/**
 * dist/ 디렉토리 탐색.
 * JAR 실행 시: JAR 옆의 dist/
 * 그 외: working directory 기준 dist/
 */
private fun findFrontendDir(): File? {
    // JAR 실행: 코드 소스 위치 기준
    try {
        // Locates dist/ beside wherever BuildInfo's class was loaded from: the JAR
        // file, or a classes directory when not packaged.
        val codeSource = BuildInfo::class.java.protectionDomain?.codeSource
        if (codeSource != null) {
            // toURI and File(URI) throw for locations that are not plain file URIs. The catch
            // below then falls through to the working directory.
            val jarDir = File(codeSource.location.toURI())
            // A JAR's dist/ sits next to the JAR, while a class directory is searched directly.
            val candidate = if (jarDir.isFile) jarDir.parentFile else jarDir
            // The code-source dist/ wins over one in the working directory.
            if (File(candidate, "dist").isDirectory) return File(candidate, "dist")
        }
    } catch (_: Exception) {}

    // working directory
    val cwdDist = File("dist")
    // This is a relative path, resolved against the process working directory whenever it is used.
    if (cwdDist.isDirectory) return cwdDist

    return null
}
