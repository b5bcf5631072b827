package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.LimitResponses
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.Locale

// ============================================================================
// HTTP 메서드 화이트리스트
// ============================================================================
private val ALLOWED_METHODS = setOf("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS")

// ============================================================================
// 응답 크기 제한 (Memory Safety)
// ============================================================================
private const val MAX_RESPONSE_BODY_SIZE = 5L * 1024 * 1024  // 5MB

// 카탈로그 정렬 시 HTTP 메서드 순서
private val HTTP_METHOD_ORDER = mapOf("GET" to 0, "POST" to 1, "PUT" to 2, "PATCH" to 3, "DELETE" to 4)

// /probe/sync-rag 가 만드는 API 카탈로그
private val catalogStore = ApiCatalogStore()

// Cloud Metadata 서비스 호스트
private val METADATA_HOSTS = listOf("169.254.169.254", "metadata.google.internal")

/**
 * 호스트가 Cloud Metadata 서비스를 가리키는지 검사한다.
 * 이름뿐 아니라 실제로 해석되는 주소까지 비교한다.
 * 주소는 연결이 쓰는 이름 그대로 해석해, 연결이 받는 (캐시된) 주소와 같은 주소를 본다.
 */
private fun isMetadataHost(host: String?): Boolean {
    if (host.isNullOrBlank()) return false
    val name = host.removeSurrounding("[", "]").trimEnd('.').lowercase(Locale.ROOT)
    if (name in METADATA_HOSTS) return true
    return try {
        val metadataAddress = InetAddress.getByName(METADATA_HOSTS[0])
        InetAddress.getAllByName(host).any { it == metadataAddress }
    } catch (_: UnknownHostException) {
        false
    }
}

// ============================================================================
// Route Registration
// ============================================================================

fun Route.probeRoutes() {
    route("/probe") {
        // API Probe is a Standard-plan tool: a lower desktop plan is refused before any handler.
        intercept(ApplicationCallPipeline.Call) {
            val check = TierLimits.checkApiProbe()
            if (!check.allowed) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(LimitResponses.toApiError(check)))
                finish()
            }
        }

        // POST /probe/execute — API 프록시
        post("/execute") {
            val startTime = System.currentTimeMillis()

            try {
                val body = call.receiveText()

                if (body.isNullOrBlank()) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ProbeExecuteResponse(success = false, error = "Request body is required")
                    )
                    return@post
                }

                val request = try {
                    Json { ignoreUnknownKeys = true }.decodeFromString<ProbeRequest>(body)
                } catch (e: Exception) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ProbeExecuteResponse(success = false, error = "Invalid JSON: ${e.message}")
                    )
                    return@post
                }

                // URL 검사
                if (request.url.isBlank()) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ProbeExecuteResponse(success = false, error = "URL is required")
                    )
                    return@post
                }

                // 메서드 화이트리스트 검사
                val method = request.method.uppercase()
                if (method !in ALLOWED_METHODS) {
                    call.respond(
                        HttpStatusCode.MethodNotAllowed,
                        ProbeExecuteResponse(success = false, error = "HTTP method not allowed: $method. Allowed: GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS")
                    )
                    return@post
                }

                // URL 검증
                val targetUri = try {
                    val uri = URI(request.url)
                    when (uri.scheme?.lowercase()) {
                        "http", "https" -> {
                            // Cloud Metadata 서비스 접근 차단
                            if (isMetadataHost(uri.host)) {
                                call.respond(
                                    HttpStatusCode.Forbidden,
                                    ProbeExecuteResponse(success = false, error = "Access to metadata service is forbidden")
                                )
                                return@post
                            }
                        }
                        else -> {
                            call.respond(
                                HttpStatusCode.BadRequest,
                                ProbeExecuteResponse(success = false, error = "Only HTTP/HTTPS protocols allowed")
                            )
                            return@post
                        }
                    }
                    uri // 실제 실행에 사용할 uri 반환
                } catch (e: Exception) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ProbeExecuteResponse(success = false, error = "Invalid URL format: ${e.message}")
                    )
                    return@post
                }

                // 사용자 정보(Credential) 포함 여부 체크 (차단)
                if (targetUri.userInfo != null) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ProbeExecuteResponse(success = false, error = "Credentials in URL (user:pass@host) are not allowed")
                    )
                    return@post
                }

                // 프록시 요청 실행
                val response = executeProbe(targetUri, method, request)
                val executionTime = System.currentTimeMillis() - startTime

                call.respond(
                    ProbeExecuteResponse(
                        success = true,
                        response = response,
                        executionTime = executionTime
                    )
                )
            } catch (e: Exception) {
                val executionTime = System.currentTimeMillis() - startTime
                call.respond(
                    HttpStatusCode.OK,  // HTTP 200 반환 — success 필드로 에러 판별
                    ProbeExecuteResponse(
                        success = false,
                        error = "Probe execution failed: ${e.message}",
                        executionTime = executionTime
                    )
                )
            }
        }

        // POST /probe/sync-rag — RAG에서 API 카탈로그 추출 및 재구성
        // project 필드로 프로젝트 분리
        post("/sync-rag") {
            try {
                val body = call.receiveText()
                val request = if (!body.isNullOrBlank()) {
                    try {
                        Json { ignoreUnknownKeys = true }.decodeFromString<ProbeSyncRagRequest>(body)
                    } catch (_: Exception) {
                        ProbeSyncRagRequest()
                    }
                } else {
                    ProbeSyncRagRequest()
                }
                val project = request.project.ifBlank { "skymall" }

                // 0. 기존 데이터 초기화 (해당 프로젝트만)
                val (deleted, _) = catalogStore.clearByProject(project)

                // 1. 지식 문서(RAG)에서 API 문서 검색. 지식 청크에는 문서 종류나 실행 정보가 없어
                //    본문의 "METHOD /path" 만으로 고른다.
                val ragResponse = ServiceRegistry.knowledgeIndexer()
                    .searchByQuery("API endpoints and base URLs", topK = 20, minScore = 0f)
                ragResponse.error?.let { throw IllegalStateException(it) }

                val chunks = ragResponse.hits
                    .filter { chunk ->
                        chunk.text.contains("GET /") ||
                        chunk.text.contains("POST /") ||
                        chunk.text.contains("PUT /") ||
                        chunk.text.contains("DELETE /") ||
                        chunk.text.contains("PATCH /")
                    }
                    .map { it.text }

                // 2. MD 텍스트에서 API 엔트리 파싱
                val entries = parseApiEntriesFromRag(chunks, project)

                // 3. 카탈로그 저장소에 저장
                val saved = catalogStore.saveAll(entries)

                call.respond(
                    ProbeSyncRagResponse(
                        success = true,
                        entriesFound = chunks.size,
                        entriesSaved = saved,
                        entriesRemoved = deleted
                    )
                )
            } catch (e: Exception) {
                call.respond(
                    HttpStatusCode.OK,  // HTTP 200 반환 — success 필드로 에러 판별
                    ProbeSyncRagResponse(
                        success = false,
                        error = "RAG sync failed: ${e.message}"
                    )
                )
            }
        }
    }
}

// ============================================================================
// RAG MD Text Parser
// ============================================================================

/**
 * RAG 검색 결과 텍스트에서 API 엔트리를 추출한다.
 *
 * 지원 포맷:
 * - "### GET /rest/api/100/parents/1 — 부장 상세 조회"
 * - "GET /rest/api/100/parents — 부장 전체 조회"
 * - "Base URL: http://host:9090"
 * - 테이블 형식: "| GET | /path | summary |"
 */
private fun parseApiEntriesFromRag(
    documents: List<String>,
    project: String
): List<ApiCatalogEntry> {
    val entries = mutableListOf<ApiCatalogEntry>()
    val seen = mutableSetOf<String>()

    // 패턴 1: "### GET /path — summary" 또는 "## POST http://host/path — summary"
    val headingRegex = Regex(
        """^#{1,4}\s+(GET|POST|PUT|DELETE|PATCH)\s+((?:https?://[^\s]+)?/[^\s—]+)\s*(?:—\s*(.+?))?$""",
        RegexOption.MULTILINE
    )

    // 패턴 2: "GET /rest/api/..." (인라인)
    val methodPathRegex = Regex(
        """(?:^|\s|[|`])(GET|POST|PUT|DELETE|PATCH)\s+((?:https?://[^\s,|`]+)?/[a-zA-Z0-9/_{}?=&.\-]+)""",
        RegexOption.MULTILINE
    )

    // 패턴 3: "Base URL: http://host" 또는 "base_url = http://host" 또는 "server: http://host"
    val baseUrlRegex = Regex(
        """(?:base[_\s]?url|server|host)\s*[:=]\s*[`"']?(https?://[^\s,|`"']+)""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )

    // 패턴 4: 마크다운 테이블 행 "| GET | /path | summary |"
    val tableRowRegex = Regex(
        """\|\s*(GET|POST|PUT|DELETE|PATCH)\s*\|\s*(`?/[^|`]+`?)\s*\|\s*([^|]*)\s*\|""",
        RegexOption.MULTILINE
    )

    for (doc in documents) {
        // Base URL 추출
        var baseUrl = ""
        baseUrlRegex.find(doc)?.let {
            baseUrl = it.groupValues[1].trimEnd('/')
        }
        if (baseUrl.isEmpty()) {
            // 텍스트 안에서 http://host:port 추출 시도
            val urlMatch = Regex("""(https?://[^/\s`"'<>()\[\]]+)""").find(doc)
            if (urlMatch != null) baseUrl = urlMatch.groupValues[1].trimEnd('/')
        }

        // 패턴 1: headings with method + path + optional summary
        for (match in headingRegex.findAll(doc)) {
            val method = match.groupValues[1].uppercase()
            val rawPath = match.groupValues[2].trim()
            val summary = match.groupValues[3].trim().ifBlank { "$method $rawPath" }

            // URL 또는 절대 경로 처리
            val (extractedBase, path) = extractBaseAndPath(rawPath, baseUrl)
            val key = "$method $path"
            if (key in seen || !path.startsWith("/")) continue
            seen.add(key)

            // heading 다음 텍스트에서 요청 Body 템플릿 추출
            val bodyTemplate = extractBodyTemplateAfter(doc, match.range.last, method)

            entries.add(ApiCatalogEntry(
                method = method,
                path = path,
                baseUrl = extractedBase.ifEmpty { baseUrl },
                summary = summary,
                bodyTemplate = bodyTemplate,
                project = project
            ))
        }

        // 패턴 4: 테이블 행 (패턴 1과 별도로 추가)
        for (match in tableRowRegex.findAll(doc)) {
            val method = match.groupValues[1].uppercase()
            val path = match.groupValues[2].trim().removeSurrounding("`").trim()
            val summary = match.groupValues[3].trim()

            val key = "$method $path"
            if (key in seen || !path.startsWith("/")) continue
            seen.add(key)

            entries.add(ApiCatalogEntry(
                method = method,
                path = path,
                baseUrl = baseUrl,
                summary = summary.ifBlank { "$method $path" },
                project = project
            ))
        }

        // 패턴 2: inline method path (headings에서 이미 잡힌 것은 중복 제거)
        for (match in methodPathRegex.findAll(doc)) {
            val method = match.groupValues[1].uppercase()
            val rawPath = match.groupValues[2].trim()

            val (extractedBase, path) = extractBaseAndPath(rawPath, baseUrl)
            val key = "$method $path"
            if (key in seen || !path.startsWith("/")) continue
            seen.add(key)

            // 매치 위치 기준으로 같은 줄 또는 다음 줄에서 summary 동적 추출
            val summary = extractSummaryNear(doc, match.range, method, path)

            entries.add(ApiCatalogEntry(
                method = method,
                path = path,
                baseUrl = extractedBase.ifEmpty { baseUrl },
                summary = summary,
                project = project
            ))
        }
    }

    // 품질 필터: /api/로 시작하는 엔드포인트만 허용
    val cleanedEntries = entries.filter { entry ->
        entry.path.startsWith("/api/") &&
        entry.path.length >= 6 && // /api/x 이상
        !entry.path.contains("=") && // 쿼리파라미터 제거
        (entry.path.substringAfterLast("/").length >= 3 || // 리소스명이 3자 이상
            entry.path.contains("{") || // 또는 경로 변수 포함
            entry.path.count { it == '/' } == 2) // 또는 /api/resource 형태
    }

    // 중복 제거: /api/ 없는 버전은 /api/ 버전이 있으면 제거
    val apiPaths = cleanedEntries.map { it.path }.toSet()
    val deduped = cleanedEntries.filter { entry ->
        entry.path.startsWith("/api/") || "/api${entry.path}" !in apiPaths
    }

    // 프로젝트별 서버 포트로 baseUrl 필터
    val projectPortMap = mapOf("skymall" to "9090", "skystock" to "9091")
    val expectedPort = projectPortMap[project.lowercase()]
    val filteredByProject = if (expectedPort != null) {
        deduped.filter { entry ->
            // baseUrl이 없거나, baseUrl의 포트가 프로젝트와 일치하는 경우만 유지
            entry.baseUrl.isEmpty() ||
            entry.baseUrl.contains(":$expectedPort") ||
            // 다른 프로젝트 포트가 없으면 통과 (단순 경로만 있는 경우)
            projectPortMap.values.none { port ->
                port != expectedPort && entry.baseUrl.contains(":$port")
            }
        }
    } else {
        deduped
    }

    // BaseUrl fallback: baseUrl이 비어있으면 프로젝트 기본 baseUrl 적용
    val projectDefaultBase = mapOf(
        "skymall" to "http://api-host.example:9090",
        "skystock" to "http://api-host.example:9091"
    )
    val finalEntries = filteredByProject.map { entry ->
        if (entry.baseUrl.isBlank()) {
            val fallback = projectDefaultBase[project.lowercase()] ?: ""
            if (fallback.isNotBlank()) entry.copy(baseUrl = fallback) else entry
        } else {
            entry
        }
    }

    return finalEntries.sortedWith(compareBy<ApiCatalogEntry>({ HTTP_METHOD_ORDER[it.method] ?: Int.MAX_VALUE }, { it.path }))
}

/**
 * 전체 URL 또는 상대 경로에서 baseUrl + path를 분리한다.
 * - "http://host:9090/api/users?role=admin" → baseUrl="http://host:9090", path="/api/users"
 * - "/api/users" → baseUrl=fallback, path="/api/users"
 */
private fun extractBaseAndPath(rawPath: String, fallbackBase: String): Pair<String, String> {
    if (rawPath.startsWith("http")) {
        return try {
            val uri = URI(rawPath)
            val base = "${uri.scheme}://${uri.host}" +
                if (uri.port > 0 && uri.port != 80 && uri.port != 443) ":${uri.port}" else ""
            Pair(base, uri.path)
        } catch (_: Exception) {
            Pair(fallbackBase, rawPath) // 파싱 실패 시 원본 반환
        }
    }
    return Pair(fallbackBase, rawPath)
}

/**
 * API 헤딩 다음 텍스트에서 Request Body JSON 코드 블록을 추출한다.
 * GET/HEAD/DELETE는 null 반환. 다음 API 엔드포인트 헤딩 전까지만 검색.
 */
private fun extractBodyTemplateAfter(doc: String, afterPos: Int, method: String): String? {
    if (method in listOf("GET", "HEAD", "DELETE")) return null

    // afterPos 이후 텍스트 (다음 API 엔드포인트 헤딩 전까지만)
    val rest = doc.substring(afterPos.coerceAtMost(doc.length))

    // 다음 API 헤딩(### GET /xxx 등) 전까지로 제한
    val nextHeadingIdx = Regex("^#{1,4}\\s+(GET|POST|PUT|DELETE|PATCH)\\s+/", RegexOption.MULTILINE)
        .find(rest)?.range?.first
    val searchArea = if (nextHeadingIdx != null) rest.substring(0, nextHeadingIdx) else rest

    // "Request Body" 키워드 이후 우선 검색
    val reqBodyIdx = searchArea.indexOf("Request Body", ignoreCase = true)
    val bodyArea = if (reqBodyIdx >= 0) searchArea.substring(reqBodyIdx) else searchArea

    // 코드 블록 안에서 JSON 추출
    val jsonMatch = Regex("```(?:json)?\\s*\\n([\\s\\S]*?)```").find(bodyArea)
    if (jsonMatch != null) {
        val json = jsonMatch.groupValues[1].trim()
        return cleanBodyTemplate(json)
    }
    return null
}

/**
 * Body 템플릿에서 타입 annotation을 제거하여 실제 실행 가능한 형태로 만든다.
 * - "string(최소2,최대50)" → ""
 * - "BIGSERIAL (자동생성)" → ""
 * - "string" → ""
 */
private fun cleanBodyTemplate(json: String): String {
    return json
        .replace(Regex(""""string\s*\([^"]*\)""""), "\"\"")       // "string(...)" → ""
        .replace(Regex(""""string""""), "\"\"")                     // "string" → ""
        .replace(Regex(""":\s*"[A-Z_|]+\s*\([^"]*\)""""), ": \"\"") // "TYPE(...)" → ""
}

/**
 * API 엔드포인트 매치 위치 기준으로 같은 줄의 "— summary" 또는 다음 줄 내용에서
 * 동적으로 summary를 추출한다. 하드코딩 없이 RAG 텍스트에서 직접 추출.
 */
private fun extractSummaryNear(doc: String, matchRange: IntRange, method: String, path: String): String {
    val lines = doc.lines()
    var charCount = 0
    var matchLineIdx = 0
    val matchStart = matchRange.first

    // 매치 위치가 몇 번째 줄인지 찾기
    for ((idx, line) in lines.withIndex()) {
        if (charCount + line.length >= matchStart) { matchLineIdx = idx; break }
        charCount += line.length + 1 // +1 for newline
    }

    // 같은 줄에 "— summary" 또는 "- summary" 있는지 확인
    val sameLine = lines.getOrNull(matchLineIdx) ?: ""
    val dashSummary = sameLine.substringAfter("—", sameLine.substringAfter("-", ""))
        .trim()
    if (dashSummary.isNotBlank() && dashSummary.length > 1 && dashSummary != sameLine) {
        return dashSummary.take(100)
    }

    // 같은 줄에서 경로 뒤 텍스트 확인
    val afterMatch = sameLine.substringAfter(path, "")
    // 테이블 형식 잔재 제거
    val cleaned = afterMatch.replace(Regex("^[\\s:—\\-|]+"), "")
        .replace(Regex("[|`]+.*"), "") // 테이블 컬럼 이후 제거
        .trim()
    if (cleaned.isNotBlank() && cleaned.length > 2) return cleaned.take(100)

    // 다음 줄에서 설명 추출
    val nextLine = lines.getOrNull(matchLineIdx + 1)?.trim() ?: ""
    val nextCleaned = nextLine.removePrefix("//").removePrefix("#").removePrefix("-")
        .removePrefix("*").trim()
    if (nextCleaned.isNotBlank() && !nextCleaned.startsWith("GET ") &&
        !nextCleaned.startsWith("POST ") && !nextCleaned.startsWith("PUT ") &&
        !nextCleaned.startsWith("DELETE ") && !nextCleaned.startsWith("PATCH ") &&
        nextCleaned.length > 2) return nextCleaned.take(100)

    return "$method $path"
}

// ============================================================================
// HTTP Probe Executor
// ============================================================================

private fun executeProbe(
    targetUri: URI,
    method: String,
    request: ProbeRequest
): ProbeResponse {
    val startTime = System.currentTimeMillis()
    val connection = targetUri.toURL().openConnection() as HttpURLConnection

    try {
        // HTTP 메서드 설정
        // HttpURLConnection은 PATCH를 지원하지 않으므로 POST로 전송하고
        // X-HTTP-Method-Override 헤더로 실제 메서드를 알린다.
        connection.requestMethod = if (method == "PATCH") "POST" else method
        if (method == "PATCH") {
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        }

        connection.connectTimeout = request.timeout
        connection.readTimeout = request.timeout
        connection.instanceFollowRedirects = true
        connection.doInput = true

        // 사용자 헤더 설정
        for ((key, value) in request.headers) {
            connection.setRequestProperty(key, value)
        }

        // 요청 본문 전송
        val requestBody = request.body
        if (requestBody != null && method !in listOf("GET", "HEAD")) {
            connection.doOutput = true
            if (request.headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { os ->
                os.write(requestBody.toByteArray(Charsets.UTF_8))
            }
        }

        // 응답 수신
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage ?: ""

        // 리다이렉트 이후 최종 대상도 Metadata 서비스가 아니어야 한다
        if (isMetadataHost(connection.url.host)) {
            throw IllegalStateException("Access to metadata service is forbidden")
        }

        // 응답 본문 (크기 제한 적용)
        val inputStream = if (responseCode >= 400) {
            connection.errorStream
        } else {
            connection.inputStream
        }

        val responseBodyBytes = ByteArrayOutputStream().use { bos ->
            if (inputStream != null) {
                inputStream.use { stream ->
                    val buffer = ByteArray(8192)
                    var totalBytesRead = 0L
                    var bytesRead: Int

                    while (stream.read(buffer).also { bytesRead = it } != -1) {
                        totalBytesRead += bytesRead

                        if (totalBytesRead > MAX_RESPONSE_BODY_SIZE) {
                            // 제한까지만 채워서 잘림 여부가 크기로 드러나게 한다
                            val remaining = (MAX_RESPONSE_BODY_SIZE - (totalBytesRead - bytesRead)).toInt()
                            bos.write(buffer, 0, remaining)
                            break
                        }

                        bos.write(buffer, 0, bytesRead)
                    }
                }
            }
            bos.toByteArray()
        }

        val executionTime = System.currentTimeMillis() - startTime
        val bodySize = responseBodyBytes.size.toLong()

        val responseBody = if (bodySize >= MAX_RESPONSE_BODY_SIZE) {
            String(responseBodyBytes, Charsets.UTF_8) +
                    "\n\n[TRUNCATED: Response body exceeded 5MB limit]"
        } else {
            String(responseBodyBytes, Charsets.UTF_8)
        }

        // 응답 헤더 수집
        val responseHeaders = mutableMapOf<String, String>()
        var headerKey: String?
        var headerValue: String?
        var index = 0
        while (true) {
            headerKey = connection.getHeaderFieldKey(index)
            headerValue = connection.getHeaderField(index)
            if (headerValue == null) break
            if (headerKey != null) {
                responseHeaders[headerKey] = headerValue
            }
            index++
        }

        return ProbeResponse(
            status = responseCode,
            statusText = responseMessage,
            headers = responseHeaders,
            body = responseBody,
            elapsed = executionTime,
            size = bodySize
        )
    } finally {
        connection.disconnect()
    }
}
